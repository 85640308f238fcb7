// Stand-in for the phone's SMS service (the host's part, for the start and the tests):
// Robolectric at API 35 has none, and SmsManager.divideMessage throws "Sms is not
// supported" until one is registered. Robolectric's SmsManager shadow records the sends.
package com.example.mshwar

import android.os.Binder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager

object PhoneSmsService {
    /**
     * ISms.Default answers every method with a default value, so only the service's presence
     * matters; asBinder is overridden because Default's returns null.
     */
    fun install() = ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
        override fun asBinder() = Binder()
    })
}
