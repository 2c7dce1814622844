/*
 * Holds the error passed to the fail callback of ChooseSystemImageOptions: a required message and
 * an optional numeric code.
 */
package uts.sdk.modules.dyPhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.number
import io.dcloud.uts.string

open class ChooseSystemImageFail (
    @JsonNotNull
    var errMsg: string,
    var errCode: number? = null,
): UTSObject()
