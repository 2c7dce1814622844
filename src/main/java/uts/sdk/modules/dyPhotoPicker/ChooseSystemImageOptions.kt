/*
 * Holds the request for picking images: an optional count and mediaType, plus success and fail
 * callbacks typed to their result classes. The complete callback receives a plain UTSObject.
 */
package uts.sdk.modules.dyPhotoPicker

import io.dcloud.uts.UTSObject
import io.dcloud.uts.number
import io.dcloud.uts.string

open class ChooseSystemImageOptions (
    var count: number? = null,
    var mediaType: string? = null,
    var success: ((res: ChooseSystemImageSuccess) -> Unit)? = null,
    var fail: ((res: ChooseSystemImageFail) -> Unit)? = null,
    var complete: ((res: UTSObject) -> Unit)? = null,
): UTSObject()
