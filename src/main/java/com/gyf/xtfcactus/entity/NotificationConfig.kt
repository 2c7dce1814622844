/*
 * What NotificationExt.kt needs to build a notification and its channel. The defaults give a
 * working notification; it is Parcelable so that it travels in an Intent extra.
 */
package com.gyf.xtfcactus.entity

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

/**
 * Every setting is a mutable property with a default, so a caller can create an empty config and
 * set only what differs. Parcelable is written by hand: writeToParcel and the private Parcel
 * constructor must list the same fields in the same order, because a Parcel has no field names and
 * any mismatch shifts every later value.
 */
class NotificationConfig() : Parcelable {
    /**
     * This is the notification id that setNotification foregrounds with, so a config that never
     * sets serviceId uses 1001, as NotificationTest checks.
     */
    var serviceId: Int = 1001
    var channelId: String? = "xtfcactus"
    var channelName: String? = "xtfcactus"
    var title: String? = null
    var content: String? = null
    var smallIcon: Int = android.R.drawable.ic_dialog_info
    var largeIcon: Int = 0
    var largeIconBitmap: Bitmap? = null
    var groupSummary: Boolean = false
    var msg_group: String? = null
    var cancelable: Boolean = false
    var notificationPer: Int = NotificationCompat.PRIORITY_DEFAULT
    var enableSound: Boolean = false
    var enableVibration: Boolean = false
    var hideNotification: Boolean = false
    var hideNotificationAfterO: Boolean = true
    var pendingIntent: PendingIntent? = null
    var remoteViews: RemoteViews? = null
    var bigRemoteViews: RemoteViews? = null
    /**
     * When this is set, getNotification returns this object unchanged instead of building one.
     */
    var notification: Notification? = null
    /** A NotificationChannel on Android 8.0 and above. */
    var notificationChannel: Parcelable? = null
    var channelImportance: Int = NotificationManager.IMPORTANCE_DEFAULT
    var channelShowBadge: Boolean = true
    var allowBubbles: Boolean = false
    var lockscreenVisibility: Int = Notification.VISIBILITY_PUBLIC

    /**
     * Fields are read back in exactly writeToParcel's order. Nested Parcelables are read with this
     * class's own class loader so their classes can be found. A null written by writeParcelable
     * comes back as null, so an unset Bitmap, PendingIntent or view field stays null.
     */
    private constructor(parcel: Parcel) : this() {
        val loader = NotificationConfig::class.java.classLoader
        serviceId = parcel.readInt()
        channelId = parcel.readString()
        channelName = parcel.readString()
        title = parcel.readString()
        content = parcel.readString()
        smallIcon = parcel.readInt()
        largeIcon = parcel.readInt()
        largeIconBitmap = parcel.readParcelable(loader)
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero int reads back as
        // true.
        groupSummary = parcel.readInt() != 0
        msg_group = parcel.readString()
        cancelable = parcel.readInt() != 0
        notificationPer = parcel.readInt()
        enableSound = parcel.readInt() != 0
        enableVibration = parcel.readInt() != 0
        hideNotification = parcel.readInt() != 0
        hideNotificationAfterO = parcel.readInt() != 0
        pendingIntent = parcel.readParcelable(loader)
        remoteViews = parcel.readParcelable(loader)
        bigRemoteViews = parcel.readParcelable(loader)
        notification = parcel.readParcelable(loader)
        notificationChannel = parcel.readParcelable(loader)
        channelImportance = parcel.readInt()
        channelShowBadge = parcel.readInt() != 0
        allowBubbles = parcel.readInt() != 0
        lockscreenVisibility = parcel.readInt()
    }

    /**
     * Each field is written once. A new field must be added here and in the Parcel constructor at
     * the same position, or every value after it is read into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(serviceId)
        parcel.writeString(channelId)
        parcel.writeString(channelName)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeInt(smallIcon)
        parcel.writeInt(largeIcon)
        parcel.writeParcelable(largeIconBitmap, flags)
        parcel.writeInt(if (groupSummary) 1 else 0)
        parcel.writeString(msg_group)
        parcel.writeInt(if (cancelable) 1 else 0)
        parcel.writeInt(notificationPer)
        parcel.writeInt(if (enableSound) 1 else 0)
        parcel.writeInt(if (enableVibration) 1 else 0)
        parcel.writeInt(if (hideNotification) 1 else 0)
        parcel.writeInt(if (hideNotificationAfterO) 1 else 0)
        parcel.writeParcelable(pendingIntent, flags)
        parcel.writeParcelable(remoteViews, flags)
        parcel.writeParcelable(bigRemoteViews, flags)
        parcel.writeParcelable(notification, flags)
        parcel.writeParcelable(notificationChannel, flags)
        parcel.writeInt(channelImportance)
        parcel.writeInt(if (channelShowBadge) 1 else 0)
        parcel.writeInt(if (allowBubbles) 1 else 0)
        parcel.writeInt(lockscreenVisibility)
    }

    /**
     * This reports no special contents, such as file descriptors, for any instance.
     */
    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR so that it becomes the static CREATOR field Android looks up
     * to rebuild instances from a Parcel, as Intent extras do.
     */
    companion object CREATOR : Parcelable.Creator<NotificationConfig> {
        override fun createFromParcel(parcel: Parcel): NotificationConfig = NotificationConfig(parcel)

        /**
         * The new array starts with every slot null.
         */
        override fun newArray(size: Int): Array<NotificationConfig?> = arrayOfNulls(size)
    }
}
