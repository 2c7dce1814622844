/*
 * Drives the photo picker plug-in through the UTSAndroid host. Each test calls chooseSystemImage
 * or chooseSystemImageByJs, which starts an activity for REQUEST_CODE, and then hands a result
 * back with dispatchActivityResult. The callbacks record into events, so the order of success,
 * fail and complete calls can be checked as one list. The plug-in keeps its pending request and
 * its activity-result listener in module-level state, which outlives a single test and is
 * therefore cleared in setUp.
 */
package uts.sdk.modules.dyPhotoPicker

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    private lateinit var activity: Activity
    /**
     * This holds success objects, fail messages and the string "complete", in the order the
     * callbacks ran.
     */
    private val events = mutableListOf<Any>()

    private fun options(count: Int) = ChooseSystemImageOptions(count, null,
        { events.add(it) }, { events.add(it.errMsg) }, { events.add("complete") })

    /**
     * Every Uri goes into one ClipData, with the first one creating it, as a multi-select result
     * does.
     */
    private fun result(vararg uris: Uri) = Intent().apply {
        clipData = ClipData.newRawUri(null, uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
    }

    private fun deliver(resultCode: Int, data: Intent?) =
        UTSAndroid.dispatchActivityResult(REQUEST_CODE, resultCode, data)

    /**
     * The bytes follow i mod 251, so the contents vary and a byte comparison catches a shifted or
     * truncated copy.
     */
    private fun madeFile(name: String, size: Int): File =
        File(activity.filesDir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    @Before
    fun setUp() {
        // This clears whatever an earlier test left pending; otherwise the first call here would
        // fail as busy.
        pendingOptions = null
        releaseListener()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    @Test
    fun chooseSystemImageCopiesEachPickedFileIntoTheCache() {
        val first = madeFile("a.png", 10000)
        val second = madeFile("b.png", 3)
        chooseSystemImage(options(2))
        deliver(Activity.RESULT_OK, result(Uri.fromFile(first), Uri.fromFile(second)))

        val success = events[0] as ChooseSystemImageSuccess
        assertEquals("complete", events[1])
        assertEquals(2, events.size)
        listOf(first, second).forEachIndexed { index, picked ->
            val file = success.tempFiles[index]
            val copy = File(file.path.removePrefix("file://"))
            assertEquals(activity.cacheDir, copy.parentFile)
            assertTrue(copy.name.matches(Regex("dy_picker_\\d+_${index}\\.jpg")))
            assertEquals(copy.name, file.name)
            assertEquals(picked.length(), file.size.toLong())
            assertArrayEquals(picked.readBytes(), copy.readBytes())
            assertEquals(file.path, success.tempFilePaths[index])
        }
    }

    @Test
    fun chooseSystemImageByJsHandsTheResultToTheCallbacks() {
        val received = mutableListOf<Any?>()
        val callback = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = received.add(args[0])
        }
        chooseSystemImageByJs(ChooseSystemImageOptionsJSONObject().apply { count = 1; success = callback; complete = callback })
        // A single pick can come back in the Intent's data instead of a ClipData, and it is still
        // copied.
        deliver(Activity.RESULT_OK, Intent().setData(Uri.fromFile(madeFile("c.jpg", 5))))

        assertEquals(2, received.size)
        assertEquals(5L, (received[0] as ChooseSystemImageSuccess).tempFiles[0].size.toLong())
        // complete receives the same result object that success got.
        assertEquals(received[0], received[1])
    }

    @Test
    fun thePickerIntentIsCappedAndGetContentIsTheFallback() {
        // With no ACTION_PICK_IMAGES handler installed, a count of 3 falls back to
        // ACTION_GET_CONTENT with multiple selection allowed.
        chooseSystemImage(options(3))
        var started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals(REQUEST_CODE, started.requestCode)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Cancelling releases the request, so the next call is not refused as busy.
        deliver(Activity.RESULT_CANCELED, null)

        val picker = Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        shadowOf(activity.packageManager).addResolveInfoForIntent(picker, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "photos"; name = "photos.Picker" }
        })
        // Asking for 150 gives an EXTRA_PICK_IMAGES_MAX of 100.
        chooseSystemImage(options(150))
        started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        assertEquals(100, started.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        deliver(Activity.RESULT_CANCELED, null)

        // A count of 1 sets no maximum extra.
        chooseSystemImage(options(1))
        started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        assertFalse(started.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
    }

    @Test
    fun eachFailureCallsFailThenCompleteAndReleasesTheListener() {
        chooseSystemImage(options(1))
        // The second call arrives while the first is pending and fails as busy at once; the cancel
        // then ends the first call.
        chooseSystemImage(options(1))
        deliver(Activity.RESULT_CANCELED, null)
        chooseSystemImage(options(1))
        // A successful result with neither data nor ClipData counts as a cancel. The second
        // delivery finds no pending request and adds no events.
        deliver(Activity.RESULT_OK, Intent())
        deliver(Activity.RESULT_OK, Intent())

        // One Uri's stream throws and the other's provider throws on query, and the batch yields a
        // single copy image error.
        val broken = Uri.parse("content://photos/1")
        shadowOf(activity.contentResolver).registerInputStream(broken, object : InputStream() {
            override fun read(): Int = throw IOException("unreadable")
        })
        val revoked = object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = throw SecurityException("revoked")
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        }
        ShadowContentResolver.registerProviderInternal("revoked", revoked)
        chooseSystemImage(options(2))
        deliver(Activity.RESULT_OK, result(broken, Uri.parse("content://revoked/2")))

        // This makes startActivity throw for an Intent that no activity resolves, which gives
        // start activity error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        chooseSystemImage(options(1))
        // Without a current activity, the call fails before starting anything.
        UTSAndroid.setUniActivity(null)
        chooseSystemImage(options(1))

        assertEquals(listOf(
            "chooseSystemImage:fail busy", "complete",
            "chooseSystemImage:fail cancel", "complete",
            "chooseSystemImage:fail cancel", "complete",
            "chooseSystemImage:fail copy image error", "complete",
            "chooseSystemImage:fail start activity error", "complete",
            "chooseSystemImage:fail activity is null", "complete"), events)
        // After all these failures, the pending request and the listener are both cleared.
        assertNull(pendingOptions)
        assertNull(activityResultCallback)
    }
}
