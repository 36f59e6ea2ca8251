/*
 * Turns link strings into Android intents for mail, intent: URIs, plain view URIs and phone
 * numbers. Each launcher starts an activity only when the context is an AppCompatActivity;
 * otherwise it silently does nothing. openIntentUri and openUriOrDial share parseBrowsableIntent,
 * and phone links are copied to the clipboard rather than dialed.
 */
@file:JvmName("IntentUtils")

package ru.zenrenix.taxophone.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.MailTo
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.taxophone.logging.AppLogger
import java.net.URISyntaxException

fun sendEmail(context: Context, url: String) {
    val emailUri = MailTo.parse(url)
    val intent = Intent(Intent.ACTION_SEND).apply {
        // EXTRA_EMAIL expects an array, so the single recipient parsed from the mailto URL is
        // wrapped; nothing else from the URL is forwarded.
        putExtra(Intent.EXTRA_EMAIL, arrayOf(emailUri.to))
        type = "message/rfc822"
    }

    if (context is AppCompatActivity) {
        context.startActivity(intent)
    }
}

private fun parseBrowsableIntent(url: String): Intent {
    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    // Clearing component and selector removes any explicit target named in the URI, so the system
    // picks the activity through intent filters restricted by CATEGORY_BROWSABLE.
    intent.component = null
    intent.selector = null
    return intent
}

fun openIntentUri(context: Context, url: String, loggingProvider: AppLogger) {
    try {
        val intent = parseBrowsableIntent(url)
        intent?.let {
            // Checking resolveActivity first means a URI with no handler is ignored, because
            // ActivityNotFoundException is not caught here.
            if (context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                if (context is AppCompatActivity) {
                    context.startActivity(it)
                }
            }
        }
    } catch (e: URISyntaxException) {
        loggingProvider.logCaughtError(e)
    }
}

fun openUriOrDial(context: Context, url: String, loggingProvider: AppLogger) {
    try {
        val intent = parseBrowsableIntent(url)
        val resolvedActivity = intent?.let {
            context.packageManager.resolveActivity(
                it,
                PackageManager.MATCH_DEFAULT_ONLY
            )
        }

        if (resolvedActivity != null) {
            if (context is AppCompatActivity) {
                context.startActivity(intent)
            }
        } else if (intent != null) {
            // No app handles the URI: fall back to the number of a tel:/callto: link
            val fixedUrl = url.replace("callto:", "tel:")
            if (fixedUrl.isNotEmpty() && fixedUrl.startsWith("tel:")) {
                // For example "callto: 555 12 " becomes "tel: 555 12 ", and the text after "tel:"
                // trims to "555 12".
                val phoneNumber = fixedUrl
                    .substring(fixedUrl.indexOf("tel:") + 4)
                    .trim { it <= ' ' }
                if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
                    ClipboardHelper.copyToClipboard(context, phoneNumber)
                }
            }
        }
    } catch (e: URISyntaxException) {
        loggingProvider.logCaughtError(e)
    }
}

fun dialPhone(context: Context, url: String) {
    // For example "tel:+7 900 " yields "+7 900", which is copied rather than dialed.
    val phoneNumber = url
        .substring(url.indexOf("tel:") + 4)
        .trim { it <= ' ' }

    if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
        ClipboardHelper.copyToClipboard(context, phoneNumber)
    }
}

fun viewUri(context: Context, url: String, loggingProvider: AppLogger) {
    try {
        // No resolve check is made here, so a missing handler is only logged through the caught
        // ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context is AppCompatActivity) {
            context.startActivity(intent)
        }
    } catch (e: ActivityNotFoundException) {
        loggingProvider.logCaughtError(e)
    }
}
