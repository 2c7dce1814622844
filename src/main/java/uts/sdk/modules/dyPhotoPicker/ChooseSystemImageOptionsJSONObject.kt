/*
 * Carries the same optional fields as ChooseSystemImageOptions on a UTSJSONObject, but with all
 * three callbacks held as untyped UTSCallback values that default to null.
 */
package uts.sdk.modules.dyPhotoPicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.number
import io.dcloud.uts.string

open class ChooseSystemImageOptionsJSONObject: UTSJSONObject() {
    var count: number? = null
    var mediaType: string? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
