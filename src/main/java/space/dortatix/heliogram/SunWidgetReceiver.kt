package space.dortatix.heliogram

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * onEnabled fires when the first of these widgets is placed.
 */
class SunWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SunWidget()

    /**
     * Schedules the refresh worker when the first widget is added, since a
     * widget can be placed before the app is ever opened.
     */
    override fun onEnabled(context: Context) {
        // Keeps the base receiver's handling of the enable broadcast before adding the schedule.
        super.onEnabled(context)
        RefreshWorker.schedule(context)
    }
}
