// Stand-in for the Flutter engine's activity, which no registry here serves: it creates
// an engine and lets the app configure it, and runs no Dart.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty in this stub; Flutter's FlutterActivity registers the generated plugins here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
