/*
 * Builds a foreground-service notification from a NotificationConfig and, on Android 8.0 and
 * above, creates its channel when no channel with that id exists yet. Service.setNotification gets
 * the notification from Context.getNotification, posts it, and promotes the service with
 * startForeground under the same serviceId. When hideNotification is set, it then removes the
 * notification after a delay on 8.0 and above, or hands the config to HideForegroundService below
 * API 25. getNotification either reuses a prebuilt notification from the config or assembles a new
 * one, and it stores any channel it creates back into the config.
 */
package com.gyf.xtfcactus.ext

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.gyf.xtfcactus.CactusHelp
import com.gyf.xtfcactus.entity.NotificationConfig
import com.gyf.xtfcactus.service.HideForegroundService

/**
 * Every branch returns notificationConfig.smallIcon, so the icon does not depend on
 * hideNotification, hideNotificationAfterO or the SDK level.
 */
private fun getHandleSmallIcon(notificationConfig: NotificationConfig): Int {
    return if (notificationConfig.hideNotification && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
        //8.0以上是否隐藏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notificationConfig.hideNotificationAfterO) {
            notificationConfig.smallIcon
        } else {
            notificationConfig.smallIcon
        }
    } else notificationConfig.smallIcon
}

/**
 * 设置通知栏
 * @param notificationConfig 通知配置信息
 * @param isHideService 是否隐藏服务
 */
fun Service.setNotification(notificationConfig: NotificationConfig, isHideService: Boolean = false) {
    val notificationManager = NotificationManagerCompat.from(this)
    val notification: Notification = getNotification(notificationConfig)
    Log.i("xtf", "setNotification: ")
    // notify and startForeground both use serviceId, so the two calls address one notification
    // entry rather than posting two.
    notificationManager.notify(notificationConfig.serviceId, notification)
    startForeground(notificationConfig.serviceId, notification)
    if (notificationConfig.hideNotification) {
        // Hiding acts only on API 26 and above or below API 25; on API 25 itself neither branch
        // runs, and the notification stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0 and above the notification is removed only when its channel already exists
            // and hideNotificationAfterO is set. stopForeground(true) runs 500 ms later on
            // sMainHandler and removes the notification together with the foreground state.
            if (notificationManager.getNotificationChannel(notification.channelId) != null && notificationConfig.hideNotificationAfterO) {
                //8.0以上 删除通知栏
                sMainHandler.postDelayed({ stopForeground(true) }, 500)
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            //25以下版本 隐藏通知栏
            if (!isHideService) {
                // Passing true for isHideService skips this launch. Otherwise the whole config
                // goes to HideForegroundService as the "notificationConfig" extra, which requires
                // NotificationConfig to be Parcelable or Serializable for this putExtra overload.
                val intent: Intent = Intent(this, HideForegroundService::class.java)
                intent.putExtra("notificationConfig", notificationConfig)
                this.startInternService(intent)
            }
        }
    }
}

/**
 * 获取通知实例
 * @param notificationConfig 通知配置信息
 * @return Notification 通知实例
 */
fun Context.getNotification(notificationConfig: NotificationConfig): Notification {
    val notificationManager = NotificationManagerCompat.from(this@getNotification)
    // A notification already present in the config is returned unchanged, and the builder below
    // runs only when it is null. The channel step further down runs in both cases.
    var notification: Notification? = notificationConfig.notification
    if (notification == null) {
        // channelId is force-unwrapped here and again in the channel step, so a null id throws
        // NullPointerException. For the large icon, largeIconBitmap wins; otherwise largeIcon is
        // decoded as a resource, and 0 means no large icon.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this@getNotification, notificationConfig.channelId!!)
            .setContentTitle(notificationConfig.title)
            .setContentText(notificationConfig.content)
            .setGroupSummary(notificationConfig.groupSummary)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setLargeIcon(notificationConfig.largeIconBitmap ?: (if (notificationConfig.largeIcon == 0) null else BitmapFactory.decodeResource(resources, notificationConfig.largeIcon)))
            .setAutoCancel(notificationConfig.cancelable)
        //通知重要程度
        builder.setPriority(notificationConfig.notificationPer)
        // 清除通知栏
        val intent = Intent("com.keeplive.deleteNotifation")
        // The delete broadcast carries CactusHelp.getIntentData() as "data". serviceId is the
        // request code, so configs with different ids get separate PendingIntents, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
        intent.putExtra("data", CactusHelp.getIntentData())
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(
                this@getNotification,
                notificationConfig.serviceId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        //点击通知事件
        builder.setContentIntent(notificationConfig.pendingIntent)
        //设置通知的小图标
        val handleSmallIcon = getHandleSmallIcon(notificationConfig)
        builder.setSmallIcon(handleSmallIcon)
        if (notificationConfig.remoteViews != null) {
            //设置通知栏视图
            builder.setContent(notificationConfig.remoteViews)
        }
        if (notificationConfig.bigRemoteViews != null) {
            //设置大视图
            builder.setCustomBigContentView(notificationConfig.bigRemoteViews)
        }
        // This block runs after the earlier setPriority, so when enableSound is false, PRIORITY_LOW
        // replaces notificationPer. The notification also gets only the default lights and no
        // sound, as its channel does.
        if (!notificationConfig.enableSound) {
            //呼吸灯效果
            builder.setDefaults(Notification.DEFAULT_LIGHTS)
            //设为低优先级
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
            //不设置声音
            builder.setSound(null)
        }
        // A null or empty msg_group leaves the notification ungrouped.
        if (!notificationConfig.msg_group.isNullOrEmpty()) {
            builder.setGroup(notificationConfig.msg_group)
        }
        notification = builder.build()
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The channel is configured only when none with this id exists, so later changes to the
        // config's channel settings never reach a channel created earlier.
        if (notificationManager.getNotificationChannel(notificationConfig.channelId!!) == null) {
            // A NotificationChannel already held by the config is reused with its settings.
            // Otherwise a new one named channelName with IMPORTANCE_DEFAULT is created and written
            // back into notificationConfig.notificationChannel.
            if (notificationConfig.notificationChannel != null && notificationConfig.notificationChannel is NotificationChannel) {
                notificationConfig.notificationChannel as NotificationChannel
            } else {
                notificationConfig.notificationChannel = NotificationChannel(
                    notificationConfig.channelId,
                    notificationConfig.channelName, NotificationManager.IMPORTANCE_DEFAULT
                )
            }
            // With enableSound false, the channel's sound and audio attributes are cleared.
            if (!notificationConfig.enableSound) {
                (notificationConfig.notificationChannel as NotificationChannel).setSound(null, null)
            }
            // A channelImportance that matches none of these constants leaves the importance the
            // channel already had, for example IMPORTANCE_DEFAULT on a newly created channel.
            if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_NONE) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_NONE
            } else if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_MIN) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_MIN
            } else if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_LOW) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_LOW
            } else if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_DEFAULT) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_DEFAULT
            } else if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_HIGH) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_HIGH
            } else if (notificationConfig.channelImportance == NotificationManager.IMPORTANCE_MAX) {
                (notificationConfig.notificationChannel as NotificationChannel).importance = NotificationManager.IMPORTANCE_MAX
            }
            (notificationConfig.notificationChannel as NotificationChannel)
                .setShowBadge(notificationConfig.channelShowBadge)
            // Bubbles are set only on API 30 and above, because the check is strictly greater than
            // Q.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                (notificationConfig.notificationChannel as NotificationChannel)
                    .setAllowBubbles(notificationConfig.allowBubbles)
            }
            // Only PRIVATE, SECRET and PUBLIC change the channel's lockscreen visibility; any
            // other value keeps the channel's existing setting.
            if (notificationConfig.lockscreenVisibility == Notification.VISIBILITY_PRIVATE) {
                (notificationConfig.notificationChannel as NotificationChannel)
                    .lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            } else if (notificationConfig.lockscreenVisibility == Notification.VISIBILITY_SECRET) {
                (notificationConfig.notificationChannel as NotificationChannel)
                    .lockscreenVisibility = Notification.VISIBILITY_SECRET
            } else if (notificationConfig.lockscreenVisibility == Notification.VISIBILITY_PUBLIC) {
                (notificationConfig.notificationChannel as NotificationChannel)
                    .lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            (notificationConfig.notificationChannel as NotificationChannel)
                .enableVibration(notificationConfig.enableVibration)
            Log.i("xtf", "getNotification: createNotificationChannel" + notificationConfig.channelId)
            notificationManager.createNotificationChannel(notificationConfig.notificationChannel as NotificationChannel)
        }
    }
    // notification is non-null here, since it came either from the config or from builder.build().
    return notification!!
}
