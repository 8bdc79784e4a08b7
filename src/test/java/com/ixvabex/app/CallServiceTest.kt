/*
 * Starts CallForegroundService with Robolectric's service controller and checks its foreground
 * state across three start commands: a plain intent for a voice call, one with the video extra,
 * and the STOP action. After each command it reads the last foreground notification and the
 * service's foregroundServiceType.
 */
package com.ixvabex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import com.ixvabex.app.data.calls.CallForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    @Test
    fun voiceAndVideoCallsRunInForegroundUntilStop() {
        // The second argument of startCommand is the start id, which goes up with each command as
        // the system would do.
        val controller = Robolectric.buildService(CallForegroundService::class.java, Intent()).create().startCommand(0, 1)
        val service = controller.get()
        val shadow = shadowOf(service)
        val channel = service.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ixvabex_calls")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        val voice = shadow.lastForegroundNotification
        assertEquals("Llamada IXVABEX activa", voice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ixvabex_calls", voice.channelId)
        assertEquals(R.drawable.ic_notification_ixvabex, voice.smallIcon.resId)
        assertEquals(Notification.CATEGORY_CALL, voice.category)
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the call runs.
        assertTrue(voice.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // A voice call declares only the microphone type; video adds camera, combined with a
        // bitwise or.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)

        controller.withIntent(Intent().putExtra("video", true)).startCommand(0, 2)
        assertEquals("Videollamada IXVABEX activa", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.foregroundServiceType
        )

        controller.withIntent(Intent("com.ixvabex.app.call.STOP")).startCommand(0, 3)
        assertTrue(shadow.isStoppedBySelf)
    }
}
