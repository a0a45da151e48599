package flipboard.metric

import flipboard.model.Metric

/**
 * Return user provided display name or else returns a default label based on the type.
 *
 * @see MetricHelper.getMetricLabel
 */
fun Metric.displayLabel(): String = displayName ?: MetricHelper.getMetricLabel(type, raw)
