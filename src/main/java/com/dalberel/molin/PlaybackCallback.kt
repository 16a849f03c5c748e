package com.dalberel.molin

import d.g.b.a.b.a.b_2

internal class PlaybackCallback : b_2 {

    /**
     * Does nothing when this callback fires.
     */
    override fun o() {
    }
}
