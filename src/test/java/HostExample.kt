/*
 * Start example: plays the uni-app host under Robolectric. It hands the app context and an
 * activity to the io.dcloud.uts stand-in, then calls the plug-ins with the input given as -D
 * properties and prints what comes back. See the README for the command.
 */
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.gyf.xtfcactus.entity.NotificationConfig
import com.gyf.xtfcactus.ext.getNotification
import com.gyf.xtfcactus.ext.setNotification
import com.gyf.xtfcactus.service.HideForegroundService
import com.tencent.bugly.crashreport.CrashReport
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uts.sdk.modules.dyBugly.initBuglyByJs
import uts.sdk.modules.dyPhotoPicker.ChooseSystemImageFail
import uts.sdk.modules.dyPhotoPicker.ChooseSystemImageOptionsJSONObject
import uts.sdk.modules.dyPhotoPicker.ChooseSystemImageSuccess
import uts.sdk.modules.dyPhotoPicker.REQUEST_CODE
import uts.sdk.modules.dyPhotoPicker.chooseSystemImageByJs
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * It runs as a Robolectric test so that framework classes, the main looper and shadows work
 * without a device. The input comes from system properties; when any is missing, it prints what is
 * needed and returns without failing.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * These are the system property names, and each must be set and non-empty.
     */
    private val names = listOf("images", "count", "title", "content", "deviceId", "deviceModel", "appVersion")

    @Test
    fun run() {
        // An unset property becomes an empty string, so an absent property and an empty one are
        // treated alike.
        val input = names.associateWith { System.getProperty(it).orEmpty() }
        val missing = names.filter { input.getValue(it).isEmpty() }
        // The paths are comma-separated, with empty parts dropped; for example "a.png,,b.png"
        // gives two files.
        val images = input.getValue("images").split(",").filter { it.isNotEmpty() }.map { File(it) }
        val absent = images.filter { !it.isFile }
        // The run stops before touching the plug-ins when a property is empty, a listed path is
        // not an existing file, or count does not parse as an Int.
        if (missing.isNotEmpty() || absent.isNotEmpty() || input.getValue("count").toIntOrNull() == null) {
            println("Needed: -Dimages=<file>[,<file>...] (existing files) -Dcount=<number> -Dtitle=<text> " +
                "-Dcontent=<text> -DdeviceId=<text> -DdeviceModel=<text> -DappVersion=<text>")
            println("Missing: " + (missing + absent.map { "image file $it" }).joinToString(", ") +
                (if (input.getValue("count").toIntOrNull() == null) " (count must be a number)" else ""))
            return
        }
        // The plug-ins reach the context and the activity only through UTSAndroid, so both must be
        // set before any plug-in call.
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(activity)

        initBuglyByJs(input.getValue("deviceId"), input.getValue("deviceModel"), input.getValue("appVersion"))
        println("Bugly: app id ${CrashReport.getAppID()}, app version ${CrashReport.getAppVer()}, " +
            "device id ${CrashReport.getDeviceID(app)}, SDK ${CrashReport.getBuglyVersion(app)}")

        // This builds a callback that prints its first argument under a label: each copied file
        // for a success, the message for a fail, and anything else as it is. It returns null.
        fun printer(label: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                when (val res = args.firstOrNull()) {
                    is ChooseSystemImageSuccess -> res.tempFiles.forEach {
                        println("$label: ${it.path}, ${it.size} bytes, name ${it.name}")
                    }
                    is ChooseSystemImageFail -> println("$label: ${res.errMsg}")
                    else -> println("$label: $res")
                }
                return null
            }
        }
        chooseSystemImageByJs(ChooseSystemImageOptionsJSONObject().apply {
            count = input.getValue("count").toInt()
            success = printer("success")
            fail = printer("fail")
            complete = printer("complete")
        })
        // The picker started an activity for a result, and this hands that result in as the host
        // would: under the plug-in's REQUEST_CODE, with every image in one ClipData that starts
        // from the first.
        val picked = images.map { Uri.fromFile(it) }
        val clip = ClipData.newRawUri(null, picked[0])
        picked.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        UTSAndroid.dispatchActivityResult(REQUEST_CODE, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val config = NotificationConfig().apply {
            title = input.getValue("title")
            content = input.getValue("content")
            // With hideNotification set, the service leaves the foreground 500 ms after
            // setNotification, which the last two lines show.
            hideNotification = true
        }
        // This creates the channel named in the config if it does not exist yet.
        app.getNotification(config)
        val service = Robolectric.buildService(HideForegroundService::class.java).create().get()
        service.setNotification(config)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The notification is read back under serviceId, which here is the default because the
        // config does not set it.
        val posted = shadowOf(manager).getNotification(config.serviceId)
        val channel = manager.getNotificationChannel(posted.channelId)
        println("Notification: title ${posted.extras.getString(Notification.EXTRA_TITLE)}, " +
            "text ${posted.extras.getString(Notification.EXTRA_TEXT)}, channel ${channel.id} (${channel.name}), " +
            "importance ${channel.importance}")
        println("Service foreground: ${!shadowOf(service).isForegroundStopped}")
        // This runs the main looper's tasks that fall due within the next 500 ms, including the
        // delayed stop of the foreground.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        println("Service foreground after 500 ms: ${!shadowOf(service).isForegroundStopped}")
    }
}
