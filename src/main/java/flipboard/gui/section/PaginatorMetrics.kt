/*
 * Creates one top-level logger under the tag "paginator" for paginator metrics.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

val paginatorMetrics: FlipLog = FlipLog.getLogger("paginator")
