/*
 * Describes one picked image, with a required path and size and an optional type and name;
 * ChooseSystemImageSuccess.tempFiles holds a list of these.
 */
package uts.sdk.modules.dyPhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.number
import io.dcloud.uts.string

open class ChooseSystemImageFile (
    @JsonNotNull
    var path: string,
    @JsonNotNull
    var size: number,
    var type: string? = null,
    var name: string? = null,
): UTSObject()
