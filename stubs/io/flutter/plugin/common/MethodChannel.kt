// Stand-in for Flutter's method channels, which no registry here serves. The messenger
// keeps the handler that each channel sets and delivers a call addressed by channel
// name to it, the way calls from Dart arrive.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Delivers [call] to the handler of [channel]; a channel without one answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Runs synchronously and passes the call through no codec, unlike Flutter.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)
}
