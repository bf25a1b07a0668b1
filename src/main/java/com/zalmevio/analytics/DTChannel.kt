package com.zalmevio.analytics

object DTChannel {
    /**
     * Inlined into callers at compile time, so changing it requires recompiling them.
     */
    const val GP = "gp" //Google play
}
