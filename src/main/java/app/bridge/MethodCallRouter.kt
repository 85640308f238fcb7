/*
 * Serves Flutter method-channel calls from native Android code. With handlerIndex 0, it turns
 * navigation arguments into an Intent that starts MapboxNavigationActivity, updates that screen's
 * meter text, gives fixed answers to offline-region calls and hands out a pending navigation
 * action. With any other index, it checks or requests SEND_SMS and sends a batch of texts.
 * Arguments arrive as loose maps and are read with safe casts, so bad entries are skipped or
 * defaulted rather than thrown. The shared state, pendingNavAction, openStoreOnNavigationAction
 * and pendingPermissionResult, lives on the activity and is read or reset here.
 */
package app.bridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.mshwar.MainActivity
import com.example.mshwar.MapboxNavigationActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the method calls of one of [MainActivity]'s channels:
 * [handlerIndex] 0 serves the navigation channel, any other value the
 * SMS channel.
 */
class MethodCallRouter(
    private val activity: MainActivity,
    private val handlerIndex: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Dispatch is two-level: first on the handlerIndex fixed at construction, then on the method
     * name, and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerIndex) {
            // with(activity) lets the branch call startActivity and reach the activity's fields
            // without qualification.
            0 -> with(activity) {
                when (call.method) {
                    "startNavigation" -> {
                        // Only the Map type is checked at runtime, so a non-map argument ends the
                        // call with bad_args.
                        @Suppress("UNCHECKED_CAST")
                        val args = call.arguments as? Map<String, Any?>
                            ?: return result.error("bad_args", "Missing navigation arguments", null)
                        // Each route point needs numeric lat and lng or it is dropped whole, so
                        // routeLats and routeLngs stay the same length; for example
                        // [{lat:30.0,lng:31.2},{lat:"30",lng:31.3}] yields one point because the
                        // string lat is skipped.
                        val routePoints = args["route"] as? List<*>
                        val routeLats = mutableListOf<Double>()
                        val routeLngs = mutableListOf<Double>()
                        routePoints?.forEach { item ->
                            val point = item as? Map<*, *> ?: return@forEach
                            val lat = (point["lat"] as? Number)?.toDouble() ?: return@forEach
                            val lng = (point["lng"] as? Number)?.toDouble() ?: return@forEach
                            routeLats.add(lat)
                            routeLngs.add(lng)
                        }
                        val destinationLat = (args["destinationLat"] as? Number)?.toDouble()
                        val destinationLng = (args["destinationLng"] as? Number)?.toDouble()
                        // With no usable route points but a full destination, the destination
                        // becomes a one-point route; a destination missing either coordinate is
                        // not used.
                        if (routeLats.isEmpty() && destinationLat != null && destinationLng != null) {
                            routeLats.add(destinationLat)
                            routeLngs.add(destinationLng)
                        }
                        // Reached only when there is neither a valid route point nor a complete
                        // destination.
                        if (routeLats.isEmpty() || routeLngs.isEmpty()) {
                            return result.error("bad_destination", "Missing destination coordinates", null)
                        }
                        // These lists run in parallel: index i in each describes the same stop,
                        // and a stop is appended to all of them or to none.
                        val stationLabels = arrayListOf<String>()
                        val stationIds = arrayListOf<String>()
                        val stationTitles = arrayListOf<String>()
                        val stationSubtitles = arrayListOf<String>()
                        val stationRouteLabels = arrayListOf<String>()
                        val stationActionLabels = arrayListOf<String>()
                        val stationPhones = arrayListOf<String>()
                        val stationLats = arrayListOf<Double>()
                        val stationLngs = arrayListOf<Double>()
                        val stationActive = arrayListOf<Boolean>()
                        val stationCompleted = arrayListOf<Boolean>()
                        (args["stationStops"] as? List<*>)?.forEach { item ->
                            val stop = item as? Map<*, *> ?: return@forEach
                            // A stop without numeric coordinates is skipped entirely, before any
                            // list is touched, so no list gets ahead of the others.
                            val lat = (stop["lat"] as? Number)?.toDouble() ?: return@forEach
                            val lng = (stop["lng"] as? Number)?.toDouble() ?: return@forEach
                            // Text fields default to an empty string instead of skipping the stop,
                            // which keeps every index aligned.
                            stationLabels.add(stop["label"] as? String ?: "")
                            stationIds.add(stop["id"] as? String ?: "")
                            stationTitles.add(stop["title"] as? String ?: "")
                            stationSubtitles.add(stop["subtitle"] as? String ?: "")
                            stationRouteLabels.add(stop["routeLabel"] as? String ?: "")
                            stationActionLabels.add(stop["actionLabel"] as? String ?: "")
                            stationPhones.add(stop["phone"] as? String ?: "")
                            stationLats.add(lat)
                            stationLngs.add(lng)
                            // Only a real Boolean true counts; values such as 1 or "true" become
                            // false.
                            stationActive.add(stop["active"] == true)
                            stationCompleted.add(stop["completed"] == true)
                        }

                        startActivity(
                            Intent(this, MapboxNavigationActivity::class.java).apply {
                                putExtra("label", args["label"] as? String ?: "الوجهة")
                                // The target extras are added only when both destination
                                // coordinates were given, even if the route already fell back to
                                // that point.
                                if (destinationLat != null && destinationLng != null) {
                                    putExtra("target_lat", destinationLat)
                                    putExtra("target_lng", destinationLng)
                                }
                                putExtra("route_lats", routeLats.toDoubleArray())
                                putExtra("route_lngs", routeLngs.toDoubleArray())
                                putExtra("card_title", args["cardTitle"] as? String ?: "")
                                putExtra("card_subtitle", args["cardSubtitle"] as? String ?: "")
                                putExtra("card_route_label", args["cardRouteLabel"] as? String ?: "")
                                putExtra("card_badge_label", args["cardBadgeLabel"] as? String ?: "")
                                putExtra("card_action_label", args["cardActionLabel"] as? String ?: "")
                                putExtra("card_phone", args["cardPhone"] as? String ?: "")
                                putExtra("meter_text", args["meterText"] as? String ?: "")
                                putStringArrayListExtra("station_labels", stationLabels)
                                putStringArrayListExtra("station_ids", stationIds)
                                putStringArrayListExtra("station_titles", stationTitles)
                                putStringArrayListExtra("station_subtitles", stationSubtitles)
                                putStringArrayListExtra("station_route_labels", stationRouteLabels)
                                putStringArrayListExtra("station_action_labels", stationActionLabels)
                                putStringArrayListExtra("station_phones", stationPhones)
                                putExtra("station_lats", stationLats.toDoubleArray())
                                putExtra("station_lngs", stationLngs.toDoubleArray())
                                putExtra("station_active", stationActive.toBooleanArray())
                                putExtra("station_completed", stationCompleted.toBooleanArray())
                            }
                        )
                        // Success means the activity start was requested; it does not confirm that
                        // the navigation screen appeared.
                        result.success(true)
                    }
                    "updateNavigationMeter" -> {
                        val args = call.arguments as? Map<*, *>
                        // The text changes only when a navigation screen is currently held in
                        // showing; a missing or non-string text sets it to null. The call still
                        // reports true when nothing was updated.
                        MapboxNavigationActivity.showing?.meter?.text = args?.get("text") as? String
                        result.success(true)
                    }
                    // La descarga de regiones offline no está soportada:
                    // siempre se responde `false`.
                    "startOfflineNavDownload" -> {
                        val args = call.arguments as? Map<*, *>
                        val cityId = (args?.get("cityId") as? String).orEmpty()
                        val minLat = (args?.get("minLat") as? Number)?.toDouble()
                        val minLng = (args?.get("minLng") as? Number)?.toDouble()
                        val maxLat = (args?.get("maxLat") as? Number)?.toDouble()
                        val maxLng = (args?.get("maxLng") as? Number)?.toDouble()
                        // Incomplete or malformed bounds also return false, so the caller gets the
                        // same answer for invalid input and for a valid request.
                        if (cityId.isBlank() || minLat == null || minLng == null ||
                            maxLat == null || maxLng == null) {
                            return result.success(false)
                        }
                        result.success(false)
                    }
                    "offlineNavStatus" -> {
                        // The status is a fixed string whatever the arguments.
                        result.success("unsupported")
                    }
                    "removeOfflineNavRegion" -> {
                        // Reports true without inspecting the arguments.
                        result.success(true)
                    }
                    "takePendingNavigationAction" -> {
                        // Read-and-clear: a second call returns null until the activity sets a new
                        // action, and the store-opening flag is reset along with it.
                        val action = pendingNavAction
                        pendingNavAction = null
                        openStoreOnNavigationAction = false
                        result.success(action)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> with(activity) {
            when (call.method) {
                // Verifica/solicita el permiso de envío de SMS.
                "hasPermission" ->
                    result.success(
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.SEND_SMS
                        ) == PackageManager.PERMISSION_GRANTED
                    )

                "requestPermission" -> {
                    // An already granted permission is answered at once without showing a dialog.
                    val granted = ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.SEND_SMS
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        result.success(true)
                    } else if (pendingPermissionResult != null) {
                        result.error("busy", "طلب إذن سابق قيد المعالجة", null)
                    } else {
                        // This result is stored on the activity instead of being answered here, so
                        // it stays open until the activity answers it and clears the field.
                        pendingPermissionResult = result
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.SEND_SMS),
                            7020
                        )
                    }
                }

                // Envía el lote directamente vía el SMS Manager del teléfono.
                "sendBulk" -> {
                    val granted = ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.SEND_SMS
                    ) == PackageManager.PERMISSION_GRANTED
                    // The permission is checked before any message is parsed or sent.
                    if (!granted) {
                        return result.error("no_permission", "إذن إرسال الرسائل غير ممنوح", null)
                    }
                    // A missing messages argument is an error, but an empty list goes through and
                    // returns an empty outcome list.
                    val messages = call.argument<List<Map<String, Any?>>>("messages")
                    if (messages == null) {
                        return result.error("bad_args", "لا توجد رسائل", null)
                    }

                    // From Android S the SmsManager comes from getSystemService; older versions
                    // use the deprecated getDefault.
                    val smsManager = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        getSystemService(SmsManager::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()
                    })!!

                    // Each input message adds exactly one outcome, in input order, so the caller
                    // can match results by position.
                    val outcomes = mutableListOf<Map<String, Any?>>()
                    for (msg in messages) {
                        val phone = (msg["phone"] as? String)?.trim().orEmpty()
                        val text = msg["message"] as? String ?: ""
                        // The phone is trimmed first, so a whitespace-only number counts as
                        // missing and no send is attempted.
                        if (phone.isEmpty() || text.isEmpty()) {
                            outcomes.add(
                                mapOf(
                                    "phone" to phone,
                                    "ok" to false,
                                    "error" to "بيانات ناقصة"
                                )
                            )
                            continue
                        }
                        try {
                            // divideMessage splits the text into SMS-sized segments, and the count
                            // decides between a single send and a multipart send.
                            val parts = smsManager.divideMessage(text)
                            if (parts.size <= 1) {
                                // The sent and delivery intents are null, so ok means the manager
                                // accepted the call without throwing, not that the message was
                                // delivered.
                                smsManager.sendTextMessage(phone, null, text, null, null)
                            } else {
                                smsManager.sendMultipartTextMessage(
                                    phone, null, parts, null, null
                                )
                            }
                            outcomes.add(
                                mapOf("phone" to phone, "ok" to true, "parts" to parts.size)
                            )
                        } catch (e: Exception) {
                            // A failure is recorded for that message only and the loop goes on
                            // with the rest; the exception message is used when it has one.
                            outcomes.add(
                                mapOf(
                                    "phone" to phone,
                                    "ok" to false,
                                    "error" to (e.message ?: "فشل الإرسال")
                                )
                            )
                        }
                    }
                    // All outcomes are returned together after every message has been tried.
                    result.success(outcomes)
                }

                else -> result.notImplemented()
            }
            }
        }
    }
}
