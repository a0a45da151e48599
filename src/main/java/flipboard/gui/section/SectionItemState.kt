/*
 * Holds a section paired with a Long timestamp.
 */
package flipboard.gui.section

import flipboard.service.Section

class SectionItemState(
        val section: Section,
        val timestamp: Long
)
