/*
 * Sets up process-wide state when the app starts: the session manager first, then a Firebase app
 * built from four config values.
 */
package com.ixvabex.app

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.ixvabex.app.data.session.SessionManager

class IxvabexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionManager.initialize(this)

        val googleAppId = "".trim()
        val apiKey = "".trim()
        val projectId = "".trim()
        val senderId = "".trim()

        // Firebase is initialized only if all four values are non-blank; otherwise startup goes on
        // without it.
        if (
            googleAppId.isNotBlank() &&
            apiKey.isNotBlank() &&
            projectId.isNotBlank() &&
            senderId.isNotBlank()
        ) {
            // runCatching swallows any exception from initializeApp, so a failed initialization
            // does not stop startup.
            runCatching {
                FirebaseApp.initializeApp(
                    this,
                    FirebaseOptions.Builder()
                        .setApplicationId(googleAppId)
                        .setApiKey(apiKey)
                        .setProjectId(projectId)
                        .setGcmSenderId(senderId)
                        .build(),
                )
            }
        }
    }
}
