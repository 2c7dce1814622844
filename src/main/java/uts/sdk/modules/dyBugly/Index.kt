/*
 * Lets script callers start Bugly, with the app context taken from UTSAndroid so they pass only
 * device ID, model and version.
 */
package uts.sdk.modules.dyBugly

import io.dcloud.uts.UTSAndroid

val initBugly: (String, String, String) -> Unit = { deviceId: String, deviceModel: String, appVersion: String -> BuglyTool.initBugly(UTSAndroid.getAppContext(), deviceId, deviceModel, appVersion) }

fun initBuglyByJs(deviceId: String, deviceModel: String, appVersion: String) {
    initBugly(deviceId, deviceModel, appVersion)
}
