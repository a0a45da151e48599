/*
 * Type token for ArrayList<SidebarGroup>, used when loading cached sidebar groups.
 */
package flipboard.io

import flipboard.base.SuggestionListTypeToken
import flipboard.model.SidebarGroup
import java.util.ArrayList

class SidebarGroupListType : SuggestionListTypeToken<ArrayList<SidebarGroup>>()
