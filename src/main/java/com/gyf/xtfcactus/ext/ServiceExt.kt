package com.gyf.xtfcactus.ext

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

val sMainHandler: Handler = Handler(Looper.getMainLooper())

/** Starts one of this module's own services. */
fun Context.startInternService(intent: Intent) {
    startService(intent)
}
