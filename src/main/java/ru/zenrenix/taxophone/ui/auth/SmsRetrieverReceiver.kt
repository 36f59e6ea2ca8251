/*
 * Turns SMS Retriever broadcasts into listener calls: SUCCESS passes on the consent intent from
 * the extras, and TIMEOUT reports expiry. Broadcasts with any other action are ignored.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsRetrieverReceiver : BroadcastReceiver() {

    interface SmsListener {
        fun onTimeout()
        fun onConsentReceived(intent: Intent?)
    }

    /**
     * Must be assigned before onReceive runs, because reading an unset lateinit property throws.
     */
    lateinit var smsBroadcastReceiverListener: SmsListener

    override fun onReceive(context: Context?, intent: Intent?) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            val extras = intent.extras
            // Status codes other than SUCCESS and TIMEOUT match no branch, so no listener call is
            // made.
            when ((extras?.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    smsBroadcastReceiverListener.onConsentReceived(extras?.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT))
                }
                CommonStatusCodes.TIMEOUT -> {
                    smsBroadcastReceiverListener.onTimeout()
                }
            }
        }
    }
}
