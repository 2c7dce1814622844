/*
 * Stand-in for the uni-app runtime's UTSAndroid (io.dcloud.uts), which no registry serves. It
 * plays the host's part: the host sets the application context and the current activity, and
 * hands each activity result to every callback registered with onAppActivityResult.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private val activityResultCallbacks = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    /** Called by the host when the app starts. */
    fun setAppContext(context: Context?) {
        appContext = context
    }

    /** Called by the host when its current activity changes. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultCallbacks.add(callback)
    }

    fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultCallbacks.remove(callback)
    }

    /** Called by the host when an activity result arrives. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (callback in activityResultCallbacks.toList()) {
            callback(requestCode, resultCode, data)
        }
    }
}
