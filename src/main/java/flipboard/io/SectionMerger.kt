/*
 * Turns cached favorites entries into Section objects. It reuses the user's own section, or an
 * existing favorite with the same remote id, before creating a new one.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.functions.Func1

object SectionMerger : Func1<List<TocSection>, List<Section>> {

  override fun call(tocSections: List<TocSection>): List<Section> {
    return tocSections.map { tocSection ->
      val result = FlipboardManager.instance.currentUser.findSection(tocSection.remoteid) ?:
              FavoritesManager.favoriteSections.firstOrNull { it.tocSection.remoteid == tocSection.remoteid } ?:
              Section(tocSection)

      // Adding to a set keeps equal sections from being stored twice.
      FavoritesManager.favoriteSections = FavoritesManager.favoriteSections + result
      result
    }
  }
}
