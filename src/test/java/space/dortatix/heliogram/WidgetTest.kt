/*
 * Renders SunWidget through Glance at 200 by 200 dp and applies the resulting RemoteViews to a
 * FrameLayout, as a launcher would. The tests then flatten the view tree to find the image, the
 * texts and the click target. A further test sends the enable broadcast and checks that unique
 * work named "sun-widget" is enqueued on the test WorkManager.
 */
package space.dortatix.heliogram

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget as the launcher gets it: RemoteViews applied to a view. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * runBlocking is used because compose suspends. A fresh host FrameLayout is made on each call.
     */
    private fun shown(): View = runBlocking {
        SunWidget().compose(context, size = DpSize(200.dp, 200.dp)).apply(context, FrameLayout(context))
    }

    /**
     * Lists views depth-first, each parent before its children. A view that isn't a ViewGroup
     * yields only itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test fun showsTheStillAndOpensTheAppOnATap() {
        val views = shown().all()
        // single fails if no ImageView, or more than one, has this description.
        val sun = views.filterIsInstance<ImageView>().single { it.contentDescription == "The Sun, AIA 171" }
        assertNotNull(sun.drawable)
        // The tap's started activity is read back from the application's shadow.
        views.first { it.hasOnClickListeners() }.performClick()
        assertEquals(ComponentName(context, MainActivity::class.java), shadowOf(context as android.app.Application).nextStartedActivity.component)
    }

    @Test fun saysItIsLoadingWhileTheStillCanNotBeHad() {
        // With no server trusted the still can't be fetched. The list must equal this one entry,
        // so no other TextView may show text.
        val texts = offline { shown() }.all().filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("Loading the Sun"), texts)
    }

    @Test fun placingTheFirstWidgetSchedulesTheRefresh() {
        SunWidgetReceiver().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // get() blocks until the query's future completes.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sun-widget").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
