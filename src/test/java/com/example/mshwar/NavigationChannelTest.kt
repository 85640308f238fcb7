/*
 * Calls the navigation channel through MainActivity as the Dart side would, then builds
 * MapboxNavigationActivity from the intent Robolectric recorded. The tests check the extras, the
 * screen's contents, the one-time hand-back of a tapped action, and meter updates. JUnit makes a
 * new instance for each test, so every test gets a fresh activity from the field initialisers.
 */
package com.example.mshwar

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NavigationChannelTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = app.get()

    private fun start(arguments: Any?) = main.call("navigation", "startNavigation", arguments)

    private fun openScreen(): ActivityController<MapboxNavigationActivity> {
        start(navigationArgs)
        // Takes the intent that startNavigation recorded, so each call opens one new screen.
        return Robolectric.buildActivity(MapboxNavigationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    @Test
    fun startNavigationPutsRouteAndStationsInTheScreensExtras() {
        assertEquals(true, start(navigationArgs).value)
        // nextStartedActivity removes what it returns, so later checks see only newer intents.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MapboxNavigationActivity::class.java.name, intent.component!!.className)
        assertArrayEquals(doubleArrayOf(30.04, 30.06), intent.getDoubleArrayExtra("route_lats"), 0.0)
        assertEquals(31.25, intent.getDoubleExtra("target_lng", 0.0), 0.0)
        assertEquals(listOf("1", "2"), intent.getStringArrayListExtra("station_ids"))
        assertArrayEquals(booleanArrayOf(false, true), intent.getBooleanArrayExtra("station_active"))
    }

    @Test
    fun startNavigationFallsBackToTheDestinationAndRejectsWhatItCannotRoute() {
        // The route holds no usable point (a lat without a lng, and "x"), so the expected
        // route_lngs is just the destination's 31.2. The place-less station is expected to drop
        // out, and "active" given as the string "true" is expected to read as false.
        start(mapOf(
            "route" to listOf(mapOf("lat" to 30.0), "x"), "destinationLat" to 30.0, "destinationLng" to 31.2,
            "stationStops" to listOf(mapOf("id" to "no place"), station("3", active = false, completed = false) + ("active" to "true"))
        ))
        val intent = shadowOf(main).nextStartedActivity
        assertArrayEquals(doubleArrayOf(31.2), intent.getDoubleArrayExtra("route_lngs"), 0.0)
        assertEquals(listOf("3"), intent.getStringArrayListExtra("station_ids"))
        assertArrayEquals(booleanArrayOf(false), intent.getBooleanArrayExtra("station_active"))

        // A non-map argument and a destination without a longitude are rejected without starting
        // anything, so no further intent is recorded.
        assertEquals("bad_args", start(listOf(1)).error)
        assertEquals("bad_destination", start(mapOf("destinationLat" to 30.0)).error)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun screenShowsTheCardAndEachStationInOrder() {
        val nav = openScreen().get()
        // "school" comes last because it is the window title set from the label extra, which the
        // view tree lists after the content.
        assertEquals(
            listOf(
                "الخريطة: 2 نقاط، الوجهة 30.06, 31.25", "0 km", "live\nmorning", "end", "0111",
                "S1\nstop 1\nst 1\nline 3\nمكتملة", "arrived 1", "0101", "S2\nstop 2\nst 2\nline 3\nنشطة", "arrived 2", "0102", "school"
            ),
            nav.texts()
        )
        nav.tap("0102")
        assertEquals("tel:0102", shadowOf(nav).nextStartedActivity.dataString)
    }

    @Test
    fun tappedActionIsTakenOnceByTakePendingNavigationAction() {
        // Covers both a station's action and the card's fixed "card" action.
        for ((label, action) in listOf("arrived 2" to "2", "end" to "card")) {
            val nav = openScreen().get()
            nav.tap(label)
            assertTrue(nav.isFinishing)
            app.newIntent(shadowOf(nav).nextStartedActivity)
            assertEquals(action, main.call("navigation", "takePendingNavigationAction").value)
            // A second take gives null, because the first take cleared the action.
            assertNull(main.call("navigation", "takePendingNavigationAction").value)
        }
    }

    @Test
    fun updateNavigationMeterShowsOnTheShowingScreenOnly() {
        val screen = openScreen()
        assertEquals(true, main.call("navigation", "updateNavigationMeter", mapOf("text" to "2 km")).value)
        assertEquals("2 km", screen.get().meter.text.toString())
        // Pausing clears showing; the call still answers true but changes nothing on screen.
        screen.pause()
        assertEquals(true, main.call("navigation", "updateNavigationMeter", mapOf("text" to "3 km")).value)
        assertEquals("2 km", screen.get().meter.text.toString())
    }

    @Test
    fun offlineRegionsAreUnsupportedAndOtherMethodsNotImplemented() {
        val city = mapOf("cityId" to "cairo", "minLat" to 29.9, "minLng" to 31.1, "maxLat" to 30.2, "maxLng" to 31.4)
        assertEquals(false, main.call("navigation", "startOfflineNavDownload", city).value)
        assertEquals("unsupported", main.call("navigation", "offlineNavStatus", city).value)
        assertEquals(true, main.call("navigation", "removeOfflineNavRegion", city).value)
        // A method name no router knows gets notImplemented on either channel.
        assertEquals("notImplemented", main.call("navigation", "stopNavigation").error)
        assertEquals("notImplemented", main.call("sms", "stopNavigation").error)
    }
}
