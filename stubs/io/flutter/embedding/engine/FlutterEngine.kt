// Stand-in for the Flutter engine, which no registry here serves: it holds the messenger
// that carries method calls between the Dart side and the app.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's FlutterEngine constructor.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
