/*
 * Turns a base URL string into a Uri that carries two fixed true flags, the sales channel, the
 * artifact id, and the device board and build id as query parameters.
 */
package com.syvalio.discovery.utils

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.syvalio.discovery.NimEnv

object UrlUtil {

    @JvmStatic
    fun buildUrl(baseUrl: String): Uri {
        // An empty string is rejected with NullPointerException, not with a Uri made only of query
        // parameters.
        if (TextUtils.isEmpty(baseUrl)) {
            throw NullPointerException("Input String is null or empty")
        }

        // Parameters are appended after any query already in baseUrl, so a name that is already
        // present gets a second value and is not replaced.
        return Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("fromReader", true.toString())
            .appendQueryParameter("skipSplash", true.toString())
            .appendQueryParameter("sc", NimEnv.getSalesChannel())
            .appendQueryParameter("nc", NimEnv.getArtifactId())
            .appendQueryParameter("bd", Build.BOARD)
            .appendQueryParameter("id", Build.ID)
            .build()
    }
}
