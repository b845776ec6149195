/*
 * Checks the contract helpers and Prefs, with Robolectric supplying a context. The cases are index
 * parsing and its verdicts, the update feed's rules and timing, the wrapping of Cycle, the UTC
 * stamps on store links, the toast when no wallpaper picker exists, and the fallbacks and speed in
 * settings.
 */
package space.dortatix.heliogram

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.dortatix.heliogram.contract.AppUpdate
import space.dortatix.heliogram.contract.Cycle
import space.dortatix.heliogram.contract.ImageryIndex
import space.dortatix.heliogram.contract.StoreLink

/** The rules that the jobs rest on: the index, the update feed, the cycle, store links, settings. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun theIndexSkipsBadRecordsAndSaysWhy() {
        val index = ImageryIndex.parse("""{"products": [
            {"id": "a", "updated": "u", "video": "a.mp4", "video_v": "a.mp4?v=2", "img1k": "a.png"},
            {"id": "b", "updated": "u", "img1k": "b.png"},
            {"id": "c", "video": "c.mp4"},
            {"updated": "u"}, 7]}""")!!
        // Only a has an id, updated and a video field: b lacks a video, c lacks updated, the
        // fourth record lacks an id, and 7 is not an object.
        assertEquals(listOf("a"), index.products.map { it.id })
        // video_v comes before video among the candidates.
        assertEquals(listOf("a.mp4?v=2", "a.mp4"), index.products[0].videos)
        // Each entry, kept or not, yields one verdict, in input order; a record without an id is
        // named "?".
        assertEquals(
            listOf("ok a a.mp4?v=2", "reject b no video or video_v", "reject c no updated", "reject ? no id", "reject ? not an object"),
            index.verdicts,
        )
        assertNull(ImageryIndex.parse("not json"))
        // Text that isn't JSON, and a products field that is an object rather than an array, both
        // give null.
        assertNull(ImageryIndex.parse("""{"products": {}}"""))
    }

    @Test fun anUpdateIsOfferedOnlyWhenNewerAndFromTheDownloadsServer() {
        fun feed(code: Int, url: String) =
            """{"version": "2", "versionCode": $code, "url": "$url", "sha256": "x"}"""
        // versionCode 2 over the installed 1, from the downloads.example heliogram path, is
        // offered.
        assertEquals(2, AppUpdate.newer(feed(2, "https://downloads.example/heliogram/h.apk"), 1)?.versionCode)
        assertNull(AppUpdate.newer(feed(1, "https://downloads.example/heliogram/h.apk"), 1))
        // A heliogramx path is refused, so matching only the prefix of heliogram would not pass.
        assertNull(AppUpdate.newer(feed(2, "https://downloads.example/heliogramx/h.apk"), 1))
        // A feed without versionCode or url is refused.
        assertNull(AppUpdate.newer("""{"version": "2"}""", 1))
        // due(0, DAY_MS) is true and one millisecond less is false; due(10, 5), whose second value
        // is the smaller, is true as well.
        assertTrue(AppUpdate.due(0L, AppUpdate.DAY_MS))
        assertFalse(AppUpdate.due(0L, AppUpdate.DAY_MS - 1))
        assertTrue(AppUpdate.due(10L, 5L))
    }

    @Test fun theCycleWrapsAndStartsAtTheChosenOne() {
        // from rotates the list so it starts at the chosen one, and returns the list unchanged
        // when that one is missing.
        assertEquals(listOf("b", "c", "a"), Cycle.from(listOf("a", "b", "c"), "b"))
        assertEquals(listOf("a", "b"), Cycle.from(listOf("a", "b"), "x"))
        // next wraps from the last back to the first, gives the first for an unknown current, and
        // gives null for an empty list.
        assertEquals("a", Cycle.next(listOf("a", "b", "c"), "c"))
        assertEquals("a", Cycle.next(listOf("a", "b"), "x"))
        assertNull(Cycle.next(emptyList(), "a"))
    }

    @Test fun storeLinksCarryTheUtcStampOnlyWhenItParses() {
        // A +02:00 stamp of 01:30 moves back two hours across midnight, to 23:30 on the previous
        // UTC day.
        assertEquals(
            "https://shop.example/?utm_source=heliogram&d=2026-12-15&t=23:30&wl=171",
            StoreLink.forProduct("shop.example", "171", "2026-12-16T01:30:00+02:00"),
        )
        // For hmi the link carries the stamp but no wl parameter.
        assertEquals(
            "https://shop.example/?utm_source=heliogram&d=2026-12-16&t=06:00",
            StoreLink.forProduct("shop.example", "hmi", "2026-12-16T06:00:00Z"),
        )
        // A stamp that doesn't parse leaves only utm_source, and wl is dropped too.
        assertEquals("https://shop.example/?utm_source=heliogram", StoreLink.forProduct("shop.example", "171", "today"))
    }

    @Test fun withNoWallpaperPickerTheUserIsToldSo() {
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves, which gives the case of a phone with no picker.
        shadowOf(context as Application).checkActivities(true)
        Wallpapers.openLivePicker(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals("This phone has no live wallpaper picker.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun settingsFallBackAndSlowMoviesDown() {
        // With nothing stored, and again after an empty list is stored, the lock products fall
        // back to DEFAULT_PRODUCT.
        assertEquals(listOf(Prefs.DEFAULT_PRODUCT), Prefs.lockProducts(context))
        Prefs.setLockProducts(context, emptyList())
        assertEquals(listOf(Prefs.DEFAULT_PRODUCT), Prefs.lockProducts(context))
        assertEquals(1f, Prefs.speed(context, 24f))
        Prefs.setMovieFps(context, 12f)
        // The speed is the chosen fps over the movie's rate, so 12 over 24 gives 0.5; a rate of 0,
        // or 10, which is below the chosen 12, plays at 1.
        assertEquals(0.5f, Prefs.speed(context, 24f))
        assertEquals(1f, Prefs.speed(context, 0f))
        assertEquals(1f, Prefs.speed(context, 10f))
    }
}
