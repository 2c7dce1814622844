/*
 * Starts Bugly crash reporting with a strategy that tags reports with the caller's device ID,
 * model and app version.
 */
package uts.sdk.modules.dyBugly

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

class BuglyTool {
    companion object {
        fun initBugly(context: Context?, deviceId: String, deviceModel: String, appVersion: String) {
            val strategy = CrashReport.UserStrategy(context)
            strategy.setDeviceModel(deviceModel)
            strategy.setAppVersion(appVersion)
            strategy.setDeviceID(deviceId)
            // A null context passes null here instead of an application context; false is passed
            // as the third argument.
            CrashReport.initCrashReport(context?.getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy)
        }
    }
}
