/*
 * Wraps one optional Linear, held in a capitalized property named Linear.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * The suppression silences the naming warning for the capitalized Linear property.
 */
@Suppress("PropertyName")
class Creative(val Linear: Linear?) : BaseModel()
