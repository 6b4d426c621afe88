/*
 * Shows a skull image scaled through the image matrix so its width equals the shorter display
 * side, centred horizontally. On phones the activity is then locked to sensor portrait. A view
 * click handler passes this activity to NimApplication.openSupportPage.
 */
package com.syvalio.discovery.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.syvalio.discovery.NimApplication
import com.syvalio.discovery.NimEnv
import com.syvalio.discovery.R

class Tombstone : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tombstone)

        // size and position skull background so it fills the main content area
        val contentImage = findViewById<ImageView>(R.id.skullImage)
        // calculate ratio between the shorter screen side and image width
        val intrinsic = contentImage.drawable
        val contentViewWidth = (resources.displayMetrics.widthPixels).toFloat()
        val contentImageWidth = intrinsic.intrinsicWidth.toFloat()
        // Portrait 1080x1920 with a 540-px-wide drawable gives scale 2 and xTrans 0. Landscape
        // 1920x1080 gives the same scale and xTrans (1920-1080)/2 = 420. Translating after scaling
        // keeps xTrans in screen pixels.
        val scale = Math.min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) / contentImageWidth
        val xTrans = (contentViewWidth - Math.min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)) / 2
        val yTrans = 0f
        val matrix = contentImage.imageMatrix
        matrix.postScale(scale, scale)
        matrix.postTranslate(xTrans, yTrans)
        contentImage.imageMatrix = matrix
        contentImage.adjustViewBounds = true

        if (NimEnv.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    fun onVisitAppleStore(view: View) {
        NimApplication.openSupportPage(this)
    }
}
