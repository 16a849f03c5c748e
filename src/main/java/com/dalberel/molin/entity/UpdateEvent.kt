package com.dalberel.molin.entity

/** What a finished fetch reports to its Callback. */
enum class UpdateEvent {
    Playlist, Version
}
