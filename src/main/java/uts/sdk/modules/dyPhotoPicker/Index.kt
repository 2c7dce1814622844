/*
 * Lets the caller pick images through the system photo picker, or through a GET_CONTENT chooser
 * when that picker is missing or fails to launch, and hands back copies of them in the app cache.
 * chooseSystemImage stores the options in pendingOptions and registers one activity-result
 * listener. handleActivityResult clears both before doing anything else, so only one request runs
 * at a time. Each selected Uri is copied to a cache file, and any that fail to copy are dropped.
 * Each reported outcome calls fail or success, and then complete.
 */
package uts.sdk.modules.dyPhotoPicker

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream

/**
 * The listener drops any result that carries a different request code.
 */
val REQUEST_CODE: Int = 53249
val ERROR_PREFIX: String = "chooseSystemImage:"
val BUFFER_SIZE: Int = 8192

/**
 * Non-null only while a pick is in flight, so it also serves as the busy flag that
 * chooseSystemImage checks.
 */
var pendingOptions: ChooseSystemImageOptions? = null
var activityResultCallback: ((Int, Int, Intent?) -> Unit)? = null

fun emitFail(options: ChooseSystemImageOptions, message: String) {
	val fail = ChooseSystemImageFail(ERROR_PREFIX + message)
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

fun emitSuccess(options: ChooseSystemImageOptions, res: ChooseSystemImageSuccess) {
	options.success?.invoke(res)
	options.complete?.invoke(res)
}

/**
 * Does nothing when no callback is stored, so calling it more than once is harmless.
 */
fun releaseListener() {
	val callback = activityResultCallback
	if (callback != null) {
		UTSAndroid.offAppActivityResult(callback)
		activityResultCallback = null
	}
}

fun createPhotoPickerIntent(maxCount: Int): Intent {
	val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
	intent.setType("image/*")
	// A count of 1 adds no limit extra. A count of 150 is capped to 100, and a count of 5 passes
	// through unchanged.
	if (maxCount > 1) {
		// 最多选择 100 张
		intent.putExtra(
			MediaStore.EXTRA_PICK_IMAGES_MAX,
			if (maxCount > 100) 100 else maxCount
		)
	}
	return intent
}

fun createSafIntent(maxCount: Int): Intent {
	val intent = Intent(Intent.ACTION_GET_CONTENT)
	intent.addCategory(Intent.CATEGORY_OPENABLE)
	intent.setType("image/*")
	// GET_CONTENT only gets a multi-select flag with no maximum, so the user may pick more images
	// than count.
	if (maxCount > 1) {
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
	}
	return intent
}

fun resolveSelectedUris(data: Intent): UTSArray<Uri> {
	val uris = UTSArray<Uri>()
	val clip = data.clipData
	// A multi-selection arrives in clipData, while a single pick may come only in data. Items
	// without a Uri are skipped, so the array can be empty.
	if (clip != null) {
		val count = clip.getItemCount()
		for (i in 0 until count) {
			val uri = clip.getItemAt(i).getUri()
			if (uri != null) {
				uris.push(uri)
			}
		}
	} else {
		val uri = data.data
		if (uri != null) {
			uris.push(uri)
		}
	}
	return uris
}

fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
	val cursor = try {
		resolver.query(uri, null, null, null, null)
	} catch (err: Throwable) {
		console.log(err)
		null
	}
	if (cursor == null) {
		return null
	}
	try {
		if (cursor.moveToFirst()) {
			val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
			if (column >= 0) {
				return cursor.getString(column)
			}
		}
	} finally {
		cursor.close()
	}
	return null
}

/**
 * The MIME type is tried first, then the suffix of the display name. For example, "image/png"
 * gives "png". With no MIME type, "a.b.heic" gives "heic", while "photo." ends in its dot and
 * falls through to "jpg".
 */
fun resolveExtension(mime: String?, displayName: String?): String {
	if (mime != null && mime.length > 0) {
		val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
		if (ext != null && ext.length > 0) {
			return ext
		}
	}
	if (displayName != null) {
		val index = displayName.lastIndexOf(".")
		if (index >= 0 && index < displayName.length - 1) {
			return displayName.substring(index + 1)
		}
	}
	return "jpg"
}

fun copyUriToCache(activity: Activity, uri: Uri, index: Number, timestamp: Number): ChooseSystemImageFile? {
	val cacheDir = activity.getCacheDir() ?: return null
	val resolver = activity.getContentResolver()
	val mime = resolver.getType(uri)
	val displayName = queryDisplayName(resolver, uri)
	val extension = resolveExtension(mime, displayName)
	// With timestamp 1000, index 2 and extension png, the name is dy_picker_1000_2.png. The index
	// keeps files from one pick apart.
	val fileName = "dy_picker_" + timestamp.toString(10) + "_" + index.toString(10) + "." + extension
	val file = File(cacheDir, fileName)
	// A Uri that can no longer be opened (deleted, or permission revoked) is dropped like a failed
	// copy.
	val input = try {
		resolver.openInputStream(uri)
	} catch (err: Throwable) {
		console.log(err)
		null
	} ?: return null
	try {
		val output = FileOutputStream(file)
		try {
			val buffer = ByteArray(BUFFER_SIZE)
			var len = input.read(buffer)
			// read returns -1 at the end of the stream, which ends the loop.
			while (len > 0) {
				output.write(buffer, 0, len)
				len = input.read(buffer)
			}
			output.flush()
		} finally {
			output.close()
		}
	} catch (err: Throwable) {
		console.log(err)
		return null
	} finally {
		input.close()
	}
	// The size is taken from the written file rather than from the provider.
	val result = ChooseSystemImageFile("file://" + file.absolutePath, UTSNumber.from(file.length()))
	if (mime != null) {
		result.type = mime
	}
	result.name = displayName ?: fileName
	return result
}

/**
 * State is cleared before any early return, so a new request can start even when this one fails.
 * When options is null, no request was pending and nothing is reported.
 */
fun handleActivityResult(resultCode: Int, data: Intent?) {
	val options = pendingOptions
	pendingOptions = null
	releaseListener()
	if (options == null) {
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		emitFail(options, "fail activity is null")
		return
	}
	if (resultCode != Activity.RESULT_OK || data == null) {
		emitFail(options, "fail cancel")
		return
	}
	val uris = resolveSelectedUris(data)
	// A result of OK with no usable Uri is reported as a cancel.
	if (uris.length.toInt() == 0) {
		emitFail(options, "fail cancel")
		return
	}
	val timestamp = Date.now()
	val paths = UTSArray<String>()
	val files = UTSArray<ChooseSystemImageFile>()
	// 成功返回前统一将选中的 Uri 复制到应用缓存中
	for (index in 0 until uris.length.toInt()) {
		val file = copyUriToCache(activity, uris[index], index, timestamp)
		if (file != null) {
			paths.push(file.path)
			files.push(file)
		}
	}
	// Succeeds with whatever copied. It fails only when every copy failed.
	if (files.length.toInt() == 0) {
		emitFail(options, "fail copy image error")
		return
	}
	emitSuccess(options, ChooseSystemImageSuccess(paths, files))
}

fun chooseSystemImage(options: ChooseSystemImageOptions) {
	if (pendingOptions != null) {
		emitFail(options, "fail busy")
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		emitFail(options, "fail activity is null")
		return
	}
	// A null count becomes 1, and so does a count below 1, such as 0.
	val count = options.count?.toInt() ?: 1
	val safeCount = if (count < 1) 1 else count
	val primaryIntent = createPhotoPickerIntent(safeCount)
	var launchIntent = primaryIntent
	// True only when some activity on the device handles ACTION_PICK_IMAGES.
	val useVisualMedia = primaryIntent.resolveActivity(activity.getPackageManager()) != null
	// The state and listener are set before launch so the result has a handler. If both launches
	// fail, they are reset below.
	pendingOptions = options
	val callback = { requestCode: Int, resultCode: Int, data: Intent? ->
		if (requestCode == REQUEST_CODE) {
			handleActivityResult(resultCode, data)
		}
	}
	activityResultCallback = callback
	UTSAndroid.onAppActivityResult(callback)
	if (useVisualMedia) {
		try {
			activity.startActivityForResult(launchIntent, REQUEST_CODE)
			return
		} catch (err: Throwable) {
			console.log(err)
		}
	}
	// 系统照片选择器不可用或启动失败时改用 GET_CONTENT
	launchIntent = createSafIntent(safeCount)
	try {
		activity.startActivityForResult(launchIntent, REQUEST_CODE)
	} catch (err: Throwable) {
		console.log(err)
		pendingOptions = null
		releaseListener()
		emitFail(options, "fail start activity error")
	}
}

/**
 * Wraps the JSON-style options in ChooseSystemImageOptions and forwards each callback to the
 * caller's matching one.
 */
fun chooseSystemImageByJs(options: ChooseSystemImageOptionsJSONObject) {
	chooseSystemImage(ChooseSystemImageOptions(options.count, options.mediaType, { res ->
		options.success?.invoke(res)
	}, { err ->
		options.fail?.invoke(err)
	}, { complete ->
		options.complete?.invoke(complete)
	}))
}
