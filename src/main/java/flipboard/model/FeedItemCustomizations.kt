/*
 * Pairs optional item render hints with a storyboard arrow hint flag that defaults to false.
 */
package flipboard.model

import flipboard.base.BaseModel

class FeedItemCustomizations
constructor(val itemRenderHints: CustomizationsRenderHints?, val storyboardArrowHintDisabled: Boolean = false) : BaseModel()
