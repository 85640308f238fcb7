/*
 * Keeps the state that passes between Android's callbacks, the navigation screen and the channel
 * routers, which each get this activity. A tapped action arrives through onNewIntent and waits in
 * pendingNavAction for the navigation channel. A parked MethodChannel.Result waits in
 * pendingPermissionResult until Android reports the permission outcome.
 */
package com.example.mshwar

import android.content.Intent
import android.content.pm.PackageManager

import app.bridge.MethodCallRouter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: joins the Dart side's navigation and SMS channels to [MethodCallRouter]. */
class MainActivity : FlutterActivity() {
    /** The action handed back by the navigation screen, until takePendingNavigationAction takes it. */
    var pendingNavAction: String? = null
    var openStoreOnNavigationAction = false
    /** The answer owed to requestPermission while the permission request (7020) is pending. */
    var pendingPermissionResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The two channels get separate routers built with this activity, so calls on either one
        // reach the same fields; a call arrives only after configureFlutterEngine has set these
        // handlers.
        MethodChannel(messenger, "com.example.mshwar/navigation").setMethodCallHandler(MethodCallRouter(this, 0))
        MethodChannel(messenger, "com.example.mshwar/sms").setMethodCallHandler(MethodCallRouter(this, 1))
    }

    // The navigation screen brings this activity back to the front with the tapped action.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent with a nav_action extra changes state, and a later tap overwrites an
        // action that has not yet been taken.
        intent.getStringExtra("nav_action")?.let {
            pendingNavAction = it
            openStoreOnNavigationAction = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant counts, and an empty grantResults gives false. Clearing the field
        // lets a new request be parked; SmsChannelTest expects a second request made while one is
        // pending to get "busy".
        if (requestCode == 7020) {
            pendingPermissionResult?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            pendingPermissionResult = null
        }
    }
}
