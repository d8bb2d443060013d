/*
 * Feeds FCM data messages to a newly created MyFirebaseMessagingService and checks what the push
 * library does with them. What is shown is read through the NotificationManager shadow, and
 * tracking through the statServer's reports. Tapping a notification sends its content intent, and
 * the test then reads which activity or page was started.
 */
package com.elvevio.Services

import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import com.elvevio.idle
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.PushComponents
import com.pushwoosh.environment.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each access, so it always reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val reports get() = PushComponents.getInstance().statServer.reports

    @Before
    fun startPush() {
        Environment.initWithForce(app, true) // the push state is process-wide and outlives each test's application
    }

    // The extras FCM hands over for a data message: sender, message id, then the data keys.
    private fun receive(vararg data: Pair<String, String>) {
        val extras = Bundle().apply {
            putString("from", "1234567890")
            putString("google.message_id", "0:${data.hashCode()}")
            data.forEach { (key, value) -> putString(key, value) }
        }
        // A new service is built and created for each message, so onCreate runs before
        // onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(extras))
    }

    private fun tapLast() {
        // Sends the content intent of the newest notification, then idles so its handling runs
        // before the checks.
        notifications.last().contentIntent.send()
        idle()
    }

    @Test
    fun pushIsShownAndTapReportsAndLaunches() {
        // Tapping reports pushStat with the message's hash, and the "launch" key leads to
        // LaunchActivity being started.
        receive("hash" to "h1", "title" to "New match", "text" to "Anna liked you", "launch" to app.packageName)

        val shown = shadowOf(notifications.single())
        assertEquals("New match", shown.contentTitle)
        assertEquals("Anna liked you", shown.contentText)

        tapLast()
        assertTrue(reports.contains("pushStat:h1"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.elvevio.Activities.LaunchActivity", started.component?.className)
    }

    @Test
    fun messageNotOfThePushServicePostsNothing() {
        // Without a "hash" key, the message is not handled as a push and nothing is posted.
        receive("title" to "Hi", "text" to "from elsewhere")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun silentPushIsTrackedButNotShown() {
        // With silent set to "1", delivery is reported but no notification appears.
        receive("hash" to "h2", "title" to "Sync", "silent" to "1")
        assertTrue(notifications.isEmpty())
        assertTrue(reports.contains("messageDelivery:h2"))
    }

    @Test
    fun contentCodeOpensItsPage() {
        // Tapping opens a content page whose address ends with the content_code value.
        receive("hash" to "h3", "title" to "Offer", "content_code" to "spring")
        tapLast()
        assertEquals("https://rich-media.example/content/spring", shadowOf(app).nextStartedActivity.dataString)
    }
}
