package com.dalberel.molin.entity

/** A row of the Favoritelist table. */
class FavoriteEntity : Song {
    var favoriteId = 0
    var musicName: String? = null
    var updateTime: String? = null

    constructor()

    constructor(song: Song?) {
        if (song == null) return
        id = song.id
        duration = song.duration
        fileSize = song.fileSize
        lrc = song.lrc
        app = song.app
        fileName = song.fileName
        title = song.title
        titleCN = song.titleCN
        titleEN = song.titleEN
        musicName = song.title
    }
}
