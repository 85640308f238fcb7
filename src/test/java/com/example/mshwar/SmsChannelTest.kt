/*
 * Calls the sms channel as Dart would: the permission check, the request with its dialog answered
 * through Robolectric, and sendBulk, whose sends Robolectric's SmsManager shadow records.
 * Permission is granted on the shadow application only when a test asks for it, so each test
 * starts without it.
 */
package com.example.mshwar

import android.Manifest
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsChannelTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)

    @Test
    fun hasPermissionTellsWhetherSendSmsIsGranted() {
        assertEquals(false, main.call("sms", "hasPermission").value)
        grant()
        assertEquals(true, main.call("sms", "hasPermission").value)
    }

    @Test
    fun requestPermissionAsksOnceAndIsAnsweredByTheCallback() {
        // This Answer stays empty until the dialog is answered.
        val denied = main.call("sms", "requestPermission")
        assertEquals(7020, shadowOf(main).lastRequestedPermission.requestCode)
        assertEquals("busy", main.call("sms", "requestPermission").error)
        main.answerPermissionDialog(allow = false)
        assertEquals(false, denied.value)

        val allowed = main.call("sms", "requestPermission")
        main.answerPermissionDialog(allow = true)
        assertEquals(true, allowed.value)
        // Once permission is granted, a request is answered at once with true and opens no dialog.
        assertEquals(true, main.call("sms", "requestPermission").value)
    }

    @Test
    fun sendBulkGivesOneOutcomePerMessageInOrder() {
        PhoneSmsService.install()
        grant()
        val long = "تأخرت الحافلة ".repeat(6)
        // Expected results: the phone is trimmed, a blank phone becomes "" and fails, an empty
        // message fails, and the long text is split. That text is 6 × 14 = 84 Arabic characters,
        // over the 70 that one UCS-2 SMS holds, so it goes as 2 parts.
        val messages = listOf(
            mapOf("phone" to " 0100 ", "message" to "وصلت"),
            mapOf("phone" to "0101", "message" to long),
            mapOf("phone" to "0102", "message" to ""),
            mapOf("phone" to "   ", "message" to "وصلت")
        )
        val incomplete = mapOf("ok" to false, "error" to "بيانات ناقصة")
        assertEquals(
            listOf(
                mapOf("phone" to "0100", "ok" to true, "parts" to 1),
                mapOf("phone" to "0101", "ok" to true, "parts" to 2),
                mapOf("phone" to "0102") + incomplete,
                mapOf("phone" to "") + incomplete
            ),
            main.call("sms", "sendBulk", mapOf("messages" to messages)).value
        )
        // The shadow keeps only the latest send of each kind, which here are the first message
        // (single) and the second (multipart).
        val sms = shadowOf(main.getSystemService(SmsManager::class.java))
        assertEquals("0100", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(long, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun sendBulkRefusesWithoutPermissionOrMessages() {
        // The permission check comes first, so even an empty list gets no_permission without it.
        assertEquals("no_permission", main.call("sms", "sendBulk", mapOf("messages" to emptyList<Any>())).error)
        grant()
        // A map without a messages list is expected to give bad_args.
        assertEquals("bad_args", main.call("sms", "sendBulk", mapOf("text" to "وصلت")).error)
    }
}
