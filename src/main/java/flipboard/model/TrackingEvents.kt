/*
 * Wraps an optional list of Tracking objects under a property named Tracking.
 */
package flipboard.model

import flipboard.base.BaseModel

class TrackingEvents(val Tracking: List<Tracking>?) : BaseModel()
