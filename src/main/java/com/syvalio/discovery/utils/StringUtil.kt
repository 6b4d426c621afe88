@file:JvmName("StringUtil")

package com.syvalio.discovery.utils

import android.text.Html
import android.text.Spanned
import com.syvalio.discovery.NimApplication
import com.syvalio.discovery.NimEnv
import com.syvalio.discovery.R
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale
import kotlin.math.min

/*
 * Utility functions for dealing with Strings.
 */

//region variables
private val kiloBytes = 1024L
private val megaBytes = kiloBytes * kiloBytes
private var gigaBytes = megaBytes * kiloBytes

private val maxTagLength = 23
//endregion

//region public methods
fun formatBytes(bytes: Long, round: Boolean, precision: Int): String {
    var size: Double
    val suffix: String

    when {
        // Anything under one megabyte, including values under 1024 bytes, is shown in kilobytes.
        // So 512 bytes becomes "0.5" with precision 1.
        bytes < megaBytes -> {
            size = bytes.toDouble() / kiloBytes
            suffix = getStringResource(R.string.kilo_byte)
        }

        bytes < gigaBytes -> {
            size = bytes.toDouble() / megaBytes
            suffix = getStringResource(R.string.mega_byte)
        }

        else -> {
            size = bytes.toDouble() / gigaBytes
            suffix = getStringResource(R.string.giga_byte)
        }
    }

    // Rounds up to the next whole number when the fraction is at least one half.
    if (round) {
        // With round set, 2.5 becomes 3.0 and 2.4 stays 2.4. Precision still sets how many
        // decimals are printed.
        val wholePart = size.toInt().toDouble()
        if (size - wholePart >= 0.5) {
            size = 1.0 + wholePart
        }
    }

    // The default locale is used, so the decimal separator may be a comma.
    return String.format("%.${precision}f $suffix", size)
}

fun formatBytes(bytes: Long): String {
    return formatBytes(bytes, false, 1)
}

fun String.isNotWebLink(): Boolean {
    // Prefixes are compared without regard to case, and "mailto" matches without a colon.
    return !this.lowercase(Locale.getDefault()).startsWith("http://")
            && !this.lowercase(Locale.getDefault()).startsWith("https://")
            && !this.lowercase(Locale.getDefault()).startsWith("mailto")
}

fun String.capitalize(): String {
    return if (this.isEmpty()) this else "${substring(0, 1).uppercase(Locale.getDefault())}${substring(1)}"
}

/**
 * A newLength past the end returns the whole string.
 */
fun String.truncate(newLength: Int): String = substring(0, min(newLength, length))

fun highlightWord(s: String, word: String): Spanned {
    val lowerOrig = s.lowercase(Locale.getDefault())

    // Only the first match is bolded. It is searched for in the lowercased text, so word must
    // already be lowercase to match.
    val start = lowerOrig.indexOf(word)

    if (start < 0) {
        return Html.fromHtml(s)
    }

    val end = start + word.length
    val before = s.substring(0, start)
    val highlight = s.substring(start, end)
    val after = s.substring(end)

    return Html.fromHtml("$before<b>$highlight</b>$after")
}

/**
 * Builds a tag for Logcat from the simple name of a class.
 *
 * @receiver the class to get the tag from.
 *
 * @return "NIM " followed by the simple class name, truncated to 23 characters.
 */
fun Class<*>.buildLogTag(): String {
    // 23 is the Android log tag length limit, and the "NIM " prefix counts toward it.
    return "NIM ${simpleName}".truncate(maxTagLength)
}

fun localize(s: String): String {
    val language = NimEnv.getLanguage()
    return s.getLocalized(language)
}
//endregion

//region private methods
/**
 * Returns the entry for [language] when the string is a JSON object wrapped in '$' characters,
 * otherwise the string itself.
 */
private fun String.getLocalized(language: String): String {
    var finalString = this
    // For example, "${"en":"Hi"}$" with language "en" gives "Hi". A missing key or malformed JSON
    // is logged and the raw string returned.
    if (this.startsWith("\${") && this.endsWith("}$")) {
        try {
            val json = JSONObject(this.trim('$'))
            finalString = json.getString(language)
        } catch (e: JSONException) {
            Timber.e(e, "Unable to get language %s in JSON %s", language, this)
        }
    }
    return finalString
}

private fun getStringResource(id: Int): String {
    val app = NimApplication.getInstance()
    return app.resources.getString(id)
}
//endregion
