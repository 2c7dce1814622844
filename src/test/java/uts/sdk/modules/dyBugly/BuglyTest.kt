/*
 * Checks that initBuglyByJs starts Bugly with the application context and passes the given version
 * and device id through unchanged.
 */
package uts.sdk.modules.dyBugly

import org.robolectric.RuntimeEnvironment
import com.tencent.bugly.crashreport.CrashReport
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuglyTest {
    @Test
    fun initBuglyByJsStartsBuglyWithTheGivenStrings() {
        val context = RuntimeEnvironment.getApplication()
        // initBuglyByJs takes its context from UTSAndroid, so the context is set first.
        UTSAndroid.setAppContext(context)
        initBuglyByJs("device-42", "Model X", "2.3.4")
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID())
        assertEquals("2.3.4", CrashReport.getAppVer())
        assertEquals("device-42", CrashReport.getDeviceID(context))
    }
}
