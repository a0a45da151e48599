/*
 * Row kinds for a grid of magazines and boards. Each kind holds its data and a fixed view-type
 * int.
 */
package flipboard.gui.section.adapter

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * Adapters can switch on type to choose a layout, and on the subclass to read that row's data.
 */
sealed class MagazineGridItem(val type: Int) {

    class HeaderRow(val title: String) : MagazineGridItem(HEADER_TYPE)

    class MagazineListItem(val magazine: Magazine) : MagazineGridItem(MAGAZINE_TYPE)

    class BoardTile(val boardInfo: TocSection) : MagazineGridItem(BOARD_TYPE)

    companion object {
        const val HEADER_TYPE = 0
        /**
         * The values count up from HEADER_TYPE, so HEADER is 0, MAGAZINE is 1 and BOARD is 2.
         */
        val MAGAZINE_TYPE = HEADER_TYPE + 1
        val BOARD_TYPE = MAGAZINE_TYPE + 1

    }

}
