/*
 * Runs LockScreenWorker directly through TestListenableWorkerBuilder, with the advance flag set
 * either way. It then reads the lock-screen bitmap back from Robolectric's WallpaperManager shadow
 * and the shown product from Prefs. Native graphics mode produces real pixels, so colours can be
 * measured. The runs cover a fitted, dimmed still, stepping through the chosen products, falling
 * back to the first chosen one, and doing nothing while switched off.
 */
package space.dortatix.heliogram

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** LockScreenWorker against the stub's index; "advance" is what the periodic work carries. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * runBlocking waits for the suspending doWork and returns its Result.
     */
    private fun run(advance: Boolean) = runBlocking {
        TestListenableWorkerBuilder<LockScreenWorker>(context)
            .setInputData(workDataOf("advance" to advance)).build().doWork()
    }

    private fun lockScreen() = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_LOCK)

    @Test fun putsTheStillOnTheLockScreenFittedAndDimmed() {
        Prefs.setLockOn(context, true)
        Prefs.setLockContrast(context, 0.5f)
        assertEquals(Result.success(), run(false))
        val screen = lockScreen()!!
        val metrics = context.resources.displayMetrics
        // The bitmap is portrait whatever the display's orientation: its width is the shorter side
        // and its height the longer.
        assertEquals(minOf(metrics.widthPixels, metrics.heightPixels), screen.width)
        assertEquals(maxOf(metrics.widthPixels, metrics.heightPixels), screen.height)
        // AIA 171's gold, halved, in the middle; black around the fitted still.
        val middle = screen.getPixel(screen.width / 2, screen.height / 2)
        // With contrast 0.5, each centre channel is half the still's colour, within 2; for red,
        // 0xF2 / 2 is 121.
        assertEquals(0xF2 / 2f, Color.red(middle).toFloat(), 2f)
        assertEquals(0xB5 / 2f, Color.green(middle).toFloat(), 2f)
        // Two pixels from the top lies in the black border that fitting leaves.
        assertEquals(Color.BLACK, screen.getPixel(screen.width / 2, 2))
        assertEquals("171", Prefs.lockShown(context))
    }

    @Test fun aPeriodicRunStepsThroughTheChosenProducts() {
        Prefs.setLockOn(context, true)
        Prefs.setLockProducts(context, listOf("171", "304"))
        Prefs.setLockShown(context, "171")
        // An advancing run moves from 171 to 304, and the next one wraps back to 171.
        run(true)
        assertEquals("304", Prefs.lockShown(context))
        run(true)
        assertEquals("171", Prefs.lockShown(context))
        // The immediate run redraws what is shown, without stepping.
        run(false)
        assertEquals("171", Prefs.lockShown(context))
    }

    @Test fun startsFromTheFirstChosenWhenTheShownOneIsNoLongerChosen() {
        Prefs.setLockOn(context, true)
        Prefs.setLockProducts(context, listOf("304", "193"))
        // 171 is not among the chosen, so even a run that doesn't advance starts from the first
        // chosen, 304.
        Prefs.setLockShown(context, "171")
        run(false)
        assertEquals("304", Prefs.lockShown(context))
    }

    @Test fun setsNothingWhileSwitchedOff() {
        // With the lock switch never turned on, the worker still succeeds, but it sets no bitmap
        // and records nothing.
        assertEquals(Result.success(), run(false))
        assertNull(lockScreen())
        assertNull(Prefs.lockShown(context))
    }
}
