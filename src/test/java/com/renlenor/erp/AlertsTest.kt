/*
 * Robolectric tests for the Alerts helper and AlertsService. They cover the notification channel
 * and saved configuration at application start, rejection of incomplete configurations, the token
 * callback, and how an incoming push becomes a notification that reopens MainActivity. Firebase
 * instances are cleared after each test, so a configuration started in one test cannot leak into
 * the next.
 */
package com.renlenor.erp

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Complete push configuration; the tests derive broken variants from it by removing senderId or
 * blanking projectId.
 */
const val CONFIG = """{"apiKey":"AIzaTestKey","appId":"1:1234:android:abcd","projectId":"erp-test","senderId":"1234"}"""

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @After
    fun stopFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun appStartCreatesChannelAndStartsSavedConfiguration() {
        // The channel already exists because Robolectric creates the Application before the test;
        // notifications posted later use the same channel id.
        assertEquals(app.getString(R.string.alerts_channel), notifications.getNotificationChannel("machine_alerts").name)
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        Alerts.save(app, CONFIG)
        // Running onCreate again acts as a restart with a saved configuration, after which the
        // default FirebaseApp carries the saved project id.
        app.onCreate()
        assertEquals("erp-test", FirebaseApp.getInstance().options.projectId)
    }

    @Test
    fun saveKeepsOnlyCompleteConfiguration() {
        assertFalse(Alerts.start(app))
        // Three rejects: JSON that does not parse, a missing senderId, and a projectId of only a
        // space, so blank values count as missing.
        for (bad in listOf("{", CONFIG.replace(""","senderId":"1234"""", ""), CONFIG.replace("erp-test", " "))) {
            assertFalse(bad, Alerts.save(app, bad))
        }
        // Failed saves leave nothing behind to start.
        assertFalse(Alerts.start(app))
        assertTrue(Alerts.save(app, CONFIG))
        assertTrue(Alerts.start(app))
    }

    @Test
    fun tokenIsEmptyWithoutConfigurationAndGoesThroughFirebaseWithOne() {
        var answer: String? = null
        Alerts.token(app) { answer = it }
        // With no configuration the callback runs at once with an empty string.
        assertEquals("", answer)
        answer = null
        Alerts.save(app, CONFIG)
        Alerts.token(app) { answer = it }
        // With a configuration the answer is asynchronous, so nothing has arrived right after the
        // call.
        assertNull(answer)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s and drains the main looper each round, because the callback is
        // posted there; the expected answer is still an empty string.
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("", answer)
    }

    /**
     * Every message carries tag "press4" and open label "machines"; withNotification adds the
     * title and body fields of a notification payload.
     */
    private fun push(withNotification: Boolean) = RemoteMessage(Bundle().apply {
        if (withNotification) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Press 4 stopped")
            putString("gcm.n.body", "Oil low")
        }
        putString("tag", "press4")
        putString("open", "machines")
    })

    @Test
    fun pushPostsNotificationThatOpensMainActivityOnlyWhenAllowed() {
        val service = Robolectric.setupService(AlertsService::class.java)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        service.onMessageReceived(push(false))
        // A message without notification fields posts nothing.
        assertEquals(0, shadowOf(notifications).size())
        service.onMessageReceived(push(true))
        // The push's tag becomes the notification tag, with id 1.
        val posted = shadowOf(notifications).getNotification("press4", 1)
        assertEquals("machine_alerts", posted.channelId)
        assertEquals("Press 4 stopped", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Oil low", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The body is also the expanded big text.
        assertEquals("Oil low", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // A tap opens MainActivity with the push's label in EXTRA_OPEN, which MainActivity turns
        // into a page.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("machines", tap.getStringExtra(Alerts.EXTRA_OPEN))
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        notifications.cancelAll()
        // Once the permission is denied, even a notification push posts nothing.
        service.onMessageReceived(push(true))
        assertEquals(0, shadowOf(notifications).size())
    }
}
