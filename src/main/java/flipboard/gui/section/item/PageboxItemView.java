/*
 * Section item view that can be configured from a sidebar pagebox group.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItemView extends SectionItemView {
    void setPagebox(SidebarGroup sidebar);
}
