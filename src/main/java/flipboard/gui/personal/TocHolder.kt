/*
 * Provides a package-wide logger under the "toc" tag.
 */
package flipboard.gui.personal

import flipboard.util.FlipLog

val tocSource = FlipLog.getLogger("toc")
