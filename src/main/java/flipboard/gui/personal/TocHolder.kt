package flipboard.gui.personal

import flipboard.util.FlipLog

/**
 * Shared "toc" log, created on first lookup.
 */
val tocSource = FlipLog.findOrCreate(FlipLog.defaultConfig, "toc")
