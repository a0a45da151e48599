/*
 * A type token subclass that fixes the generic type Map<String, Any> for reads that need the full
 * parameterized type.
 */
package flipboard.service

import flipboard.base.SuggestionListTypeToken

internal class StringObjectMapType : SuggestionListTypeToken<Map<String, Any>>()
