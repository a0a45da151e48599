/*
 * Property reference to FlapObjectResult's result, usable with any type argument.
 */
package flipboard.service

import flipboard.model.FlapObjectResult

internal val FlapResultProperty = FlapObjectResult<*>::result
