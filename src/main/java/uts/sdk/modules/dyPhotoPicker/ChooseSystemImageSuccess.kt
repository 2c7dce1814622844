/*
 * Holds the result passed to the success callback: a required list of temporary file paths and a
 * required list of ChooseSystemImageFile records.
 */
package uts.sdk.modules.dyPhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.string

open class ChooseSystemImageSuccess (
    @JsonNotNull
    var tempFilePaths: UTSArray<string>,
    @JsonNotNull
    var tempFiles: UTSArray<ChooseSystemImageFile>,
): UTSObject()
