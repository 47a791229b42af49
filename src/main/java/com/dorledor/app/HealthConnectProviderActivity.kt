/*
 * An activity that only logs its creation and then finishes at once, so it never shows a screen of
 * its own.
 */
package com.dorledor.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber

class HealthConnectProviderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("HealthConnectProviderActivity created")
        finish()
    }
}
