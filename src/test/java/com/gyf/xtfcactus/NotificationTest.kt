/*
 * Checks the notification helpers and HideForegroundService under Robolectric. Each test builds a
 * config from config() and passes it to getNotification or setNotification, or sends it to the
 * service. It then reads the result back from the notification, the shadow NotificationManager or
 * the shadow service. The manager is the application's own, so a channel created by one call is
 * visible to the checks that follow in the same test.
 */
package com.gyf.xtfcactus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcel
import androidx.core.app.NotificationCompat
import com.gyf.xtfcactus.entity.NotificationConfig
import com.gyf.xtfcactus.ext.getNotification
import com.gyf.xtfcactus.ext.setNotification
import com.gyf.xtfcactus.service.HideForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Every test starts from channel c1 with a title and content, and all other fields keep
     * NotificationConfig's defaults.
     */
    private fun config() = NotificationConfig().apply {
        channelId = "c1"
        channelName = "Channel one"
        title = "Title"
        content = "Content"
    }

    @Test
    fun getNotificationBuildsFromConfigAndCreatesTheChannel() {
        val config = config().apply {
            channelImportance = NotificationManager.IMPORTANCE_MAX
            lockscreenVisibility = Notification.VISIBILITY_SECRET
            enableVibration = true
        }
        val notification = context.getNotification(config)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Content", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(android.R.drawable.ic_dialog_info, notification.smallIcon.resId)
        assertEquals("c1", notification.channelId)
        // shadowOf gives the Intent the PendingIntent was made from, which is the only way the
        // test can read its action and extras.
        val delete = shadowOf(notification.deleteIntent).savedIntent
        assertEquals("com.keeplive.deleteNotifation", delete.action)
        assertEquals(CactusHelp.getIntentData(), delete.getStringExtra("data"))

        val channel = manager.getNotificationChannel("c1")
        assertEquals("Channel one", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertEquals(Notification.VISIBILITY_SECRET, channel.lockscreenVisibility)
        assertTrue(channel.shouldVibrate())
        // enableSound keeps its default of false, so the channel is created with no sound.
        assertNull(channel.sound)
        // getNotification stores the channel it created in the config, and the manager hands back
        // that same object.
        assertSame(config.notificationChannel, channel)
    }

    @Test
    fun getNotificationLeavesAnExistingChannelAndReturnsAPrebuiltOne() {
        // A channel that already exists is not recreated, so its name and importance win over the
        // config's.
        manager.createNotificationChannel(NotificationChannel("c1", "Old", NotificationManager.IMPORTANCE_LOW))
        val prebuilt = NotificationCompat.Builder(context, "c1").setSmallIcon(1).build()
        val config = config().apply {
            channelImportance = NotificationManager.IMPORTANCE_HIGH
            notification = prebuilt
        }
        assertSame(prebuilt, context.getNotification(config))
        assertEquals("Old", manager.getNotificationChannel("c1").name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("c1").importance)
        // No channel was created, so notificationChannel stays null.
        assertNull(config.notificationChannel)
    }

    @Test
    @Suppress("DEPRECATION")
    fun onlyASilentConfigGetsLowPriority() {
        // With sound and vibration both off, PRIORITY_LOW replaces notificationPer; turning sound
        // on lets PRIORITY_HIGH through.
        val config = config().apply { notificationPer = NotificationCompat.PRIORITY_HIGH }
        assertEquals(NotificationCompat.PRIORITY_LOW, context.getNotification(config).priority)
        config.enableSound = true
        assertEquals(NotificationCompat.PRIORITY_HIGH, context.getNotification(config).priority)
    }

    @Test
    fun setNotificationForegroundsTheServiceAndHidesItAfter500ms() {
        val service = Robolectric.buildService(HideForegroundService::class.java).create().get()
        service.setNotification(config().apply { hideNotification = true })
        val shadow = shadowOf(service)
        // serviceId is not set, so the default 1001 is the foreground id.
        assertEquals(1001, shadow.lastForegroundNotificationId)
        assertEquals("Title", shadowOf(manager).getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadow.isForegroundStopped)
        // The hide is delayed: at 499 ms the service is still in the foreground, and one more
        // millisecond stops it.
        ShadowLooper.idleMainLooper(499, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertFalse(shadow.isForegroundStopped)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(shadow.isForegroundStopped)
    }

    @Test
    fun hideForegroundServicePostsTheConfigFromItsExtraAndStops() {
        val sent = Intent(context, HideForegroundService::class.java)
            .putExtra("notificationConfig", config().apply { channelName = "From extra"; serviceId = 7 })
        // Writing the Intent to a Parcel and reading it back runs NotificationConfig's
        // writeToParcel and Parcel constructor, as a real delivery would.
        val parcel = Parcel.obtain()
        sent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val received = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        // startCommand runs onStartCommand on the received Intent with flags 0 and start id 1.
        val controller = Robolectric.buildService(HideForegroundService::class.java, received).create().startCommand(0, 1)
        val shadow = shadowOf(controller.get())
        assertEquals(7, shadow.lastForegroundNotificationId)
        // The channel name taken from the extra shows that the fields survived the Parcel round
        // trip.
        assertEquals("From extra", manager.getNotificationChannel("c1").name)
        assertTrue(shadow.isForegroundStopped)
        // After posting, the service leaves the foreground and stops itself at once, with no
        // delay.
        assertTrue(shadow.isStoppedBySelf)
    }
}
