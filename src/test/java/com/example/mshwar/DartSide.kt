// The start: Robolectric launches MainActivity, and this class does the Dart side's part.
// It sends calls on both channels by name through the engine's messenger and prints each
// answer; where Android would show a dialog, or a user would tap, it does that.
package com.example.mshwar

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One answer from a channel: a [value], or an [error] code ("notImplemented" for that answer). */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        value = result
    }

    /**
     * Only the code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorCode
    }

    override fun notImplemented() {
        error = "notImplemented"
    }

    /**
     * An error wins in the printed form, e.g. "error busy" rather than null.
     */
    override fun toString() = error?.let { "error $it" } ?: "$value"
}

/** Sends [method] on the channel com.example.mshwar/[channel], as a call from Dart arrives. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null) = Answer().also {
    // The messenger calls the handler at once, so the Answer is filled before this returns unless
    // the handler parks it, as requestPermission does. flutterEngine is set in onCreate, so the
    // activity must be created first.
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.example.mshwar/$channel", MethodCall(method, arguments), it)
}

/** Answers the permission dialog that [MainActivity] opened, as a user allows or denies it. */
fun MainActivity.answerPermissionDialog(allow: Boolean) {
    // Robolectric records requestPermissions as an activity started for a result that carries the
    // permission names; this fails if no request is pending.
    val dialog = shadowOf(this).nextStartedActivityForResult.intent
    val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // Granting on the shadow application lets a later hasPermission check see the grant; a denial
    // leaves permissions unchanged.
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
    val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    // Delivering the result with these extras makes the activity run onRequestPermissionsResult,
    // where the parked Result is answered.
    shadowOf(this).receiveResult(
        dialog, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    )
}

/**
 * Depth first, with each parent before its children, so views come in layout order: the
 * ScrollView, the list, then each text and button.
 */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } }.orEmpty())

/** What the screen shows: each text and button label, in order. */
fun MapboxNavigationActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Clicks the first Button whose label matches exactly; it throws NoSuchElementException if there
 * is none.
 */
fun MapboxNavigationActivity.tap(label: String) = window.decorView.all().first { it is Button && it.text == label }.performClick()

/**
 * Every field derives from the id, so station "2" has action "arrived 2" and phone "0102".
 */
fun station(id: String, active: Boolean, completed: Boolean) = mapOf(
    "id" to id, "label" to "S$id", "title" to "stop $id", "subtitle" to "st $id", "routeLabel" to "line 3",
    "actionLabel" to "arrived $id", "phone" to "010$id", "lat" to 30.05, "lng" to 31.24, "active" to active, "completed" to completed
)

/**
 * Two route points ending at the destination, a card without a subtitle or route label, and two
 * stations: the first completed, the second active.
 */
val navigationArgs = mapOf(
    "label" to "school", "destinationLat" to 30.06, "destinationLng" to 31.25,
    "route" to listOf(mapOf("lat" to 30.04, "lng" to 31.23), mapOf("lat" to 30.06, "lng" to 31.25)),
    "cardTitle" to "morning", "cardBadgeLabel" to "live", "cardActionLabel" to "end", "cardPhone" to "0111", "meterText" to "0 km",
    "stationStops" to listOf(station("1", active = false, completed = true), station("2", active = true, completed = false))
)

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        // Registered before any send so that SmsManager can split messages.
        PhoneSmsService.install()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = app.get()
        fun say(channel: String, method: String, arguments: Any? = null) =
            main.call(channel, method, arguments).also { println("$channel.$method(${arguments ?: ""}) -> $it") }

        say("navigation", "startNavigation", navigationArgs)
        // startNavigation only records the intent in Robolectric, so the screen is built here from
        // that intent.
        val nav = Robolectric.buildActivity(MapboxNavigationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        println("screen \"${nav.title}\":\n  " + nav.texts().joinToString("\n  ") { it.replace("\n", " | ") })
        say("navigation", "updateNavigationMeter", mapOf("text" to "2.4 km"))
        println("meter: ${nav.meter.text}\ntap \"arrived 2\"")
        nav.tap("arrived 2")
        // Hands the screen's intent to the running MainActivity, which brings it into onNewIntent.
        app.newIntent(shadowOf(nav).nextStartedActivity)
        say("navigation", "takePendingNavigationAction")
        // The second call prints null, showing that the action is taken only once.
        say("navigation", "takePendingNavigationAction")

        say("sms", "hasPermission")
        // Not printed yet: this Answer is filled only after the dialog is answered.
        val request = main.call("sms", "requestPermission")
        println("sms.requestPermission(): permission dialog, allow")
        main.answerPermissionDialog(allow = true)
        println("  -> $request")
        // The third message's blank phone is expected to fail, as SmsChannelTest checks.
        say("sms", "sendBulk", mapOf("messages" to listOf(
            mapOf("phone" to "01001234567", "message" to "وصلت الحافلة"),
            mapOf("phone" to "01007654321", "message" to "تأخرت الحافلة بسبب الزحام ".repeat(4)),
            mapOf("phone" to " ", "message" to "وصلت الحافلة")
        )))
    }
}
