package com.dalberel.molin.service

import android.content.Context
import com.dalberel.molin.d.FavoriteDao
import com.dalberel.molin.entity.FavoriteEntity
import com.dalberel.molin.entity.Song

/** The favourites, kept in the Favoritelist table. */
class FavoriteService(context: Context) {
    private val dao: FavoriteDao = FavoriteDao.getInstance(context)

    fun findByFileName(fileName: String?): Song? = dao.findByFileName(fileName)

    fun findList(): ArrayList<Song> = dao.getAll()

    fun addFavorite(favorite: FavoriteEntity) {
        dao.save(favorite)
    }

    fun removeFavorite(favoriteId: Int) {
        dao.deleteById(favoriteId)
    }
}
