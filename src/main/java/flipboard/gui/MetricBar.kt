/*
 * Shows a horizontal row of metric cells, one per typed metric, each with a label and a value, and
 * tracks which metric is selected. addMetrics builds the cells and stores the selectability
 * predicate. The selectedMetric setter checks that predicate and recolours every cell, and the
 * update methods rebind a cell found by its type. A click goes from a cell to the setter and then
 * to onMetricClickListener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.metric.MetricHelper
import flipboard.metric.displayLabel
import flipboard.model.Metric

class MetricBar : LinearLayout {
    /**
     * These colours are read each time a cell's selection changes, so a new value only affects
     * later selection changes.
     */
    var selectedTextColor = ContextCompat.getColor(context, R.color.black)
    var unselectedTextColor = ContextCompat.getColor(context, R.color.gray_light)
    var onMetricClickListener: ((metricType: String) -> Unit)? = null

    /**
     * Until addMetrics runs, the predicate below returns false for every type, so any assignment
     * is ignored and the value stays null.
     */
    var selectedMetric: String? = null
        set(value) {
            if (!selectableMetric(value)) {
                return
            }
            field = value
            for (entry in metricViews) {
                entry.value.isSelected = value == entry.key
            }
        }

    /**
     * Keyed by metric type in insertion order; a repeated type replaces the earlier entry, while
     * both cells stay in the layout.
     */
    private val metricViews = LinkedHashMap<String, MetricItemView>()
    var selectableMetric: (type: String?) -> Boolean = { false }

    constructor(context: Context) : super(context) {
        orientation = LinearLayout.HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = LinearLayout.HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = LinearLayout.HORIZONTAL
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (type: String?) -> Boolean) {
        this.selectableMetric = isSelectableMetric

        for (metric in metrics) {
            // A metric without a type gets no cell and cannot be updated later.
            val type = metric.type ?: continue
            val view = MetricItemView(context)
            view.setOnClickListener {
                if (selectableMetric(type)) {
                    selectedMetric = type
                    view.isSelected = true
                }
                // The listener fires on every click, whether or not the type is selectable.
                onMetricClickListener?.invoke(type)
            }
            view.isSelected = type == selectedMetric
            view.bind(metric.displayLabel(), metric.value)
            addView(view)
            metricViews[type] = view
        }
    }

    /**
     * Returns null when no cell exists for the metric's type, including a null type.
     */
    fun updateMetric(metric: Metric): Unit? {
        val view = metricViews[metric.type]
        return view?.bind(metric.displayLabel(), metric.value)
    }

    fun updateMetricValue(metricType: String, metricValue: Int): Unit? {
        val view = metricViews[metricType]
        // The label is recomputed from the count, and the value is shown as its decimal text, so 5
        // is shown as "5".
        return view?.bind(MetricHelper.getMetricLabel(metricType, metricValue), metricValue.toString())
    }

    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(R.id.metric_name)
        private val valueTextView: TextView by bindView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun bind(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)

            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
