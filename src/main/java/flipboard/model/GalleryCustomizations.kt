/*
 * Holds one optional list of Float values named frame.
 */
package flipboard.model

import flipboard.base.BaseModel

class GalleryCustomizations(val frame: List<Float>?) : BaseModel()
