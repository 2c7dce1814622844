package com.gyf.xtfcactus

import java.util.UUID

object CactusHelp {
    /** A token of this process, so that a receiver can tell its own delete broadcasts apart. */
    private val intentData: String = UUID.randomUUID().toString()

    fun getIntentData(): String = intentData
}
