/*
 * A Serializable song record filled either by Gson, using the SerializedName keys, or by hand from
 * an org.json JSONObject. The JSONObject constructors read ID, FileName, LRC, App and Title. Title
 * is always decrypted after underscores become slashes, while App is decrypted only when longer
 * than 20 characters. fromJson fills the same fields except App. Reading fileName depends on
 * MusicAppState: once the app reports it is loaded, the getter returns the location given to
 * setFileLocation instead of the stored name.
 */
package com.dalberel.molin.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.dalberel.molin.core.MusicAppState
import util.security.aes.AESEncodeAndDecode
import java.io.Serializable
import org.json.JSONObject

@Keep
open class Song : Serializable {

    var id: Int = 0
    var duration: Int = 0
    var fileSize: Long = 0
    @SerializedName("LRC")
    var lrc: String = ""
    private var sequence: Int = 0
    @SerializedName("App")
    var app: String? = null
    @SerializedName("FileName")
    var fileName: String? = null
        /**
         * @return the local file location once loaded, else the file name
         */
        get() {

            // Once loaded, this returns null if setFileLocation was never called, even when a file
            // name is stored.
            return if (MusicAppState.getInstance().isLoaded) {
                fileLocation
            } else field

        }
    @SerializedName("Title")
    var title: String? = null
    private var fileLocation: String? = null
    private var player: String? = null
    var titleEN: String? = null
    var titleCN: String? = null

    private var isServer = false

    fun setFileLocation(fileLocation: String?) {
        this.fileLocation = fileLocation
    }

    constructor(jObj: JSONObject, isServer: Boolean) {
        this.isServer = isServer
        // Any exception is printed and swallowed, so the object keeps whatever fields were set
        // before the failure.
        try {
            this.id = jObj.optInt("ID")
            this.fileName = jObj.optString("FileName")
            this.lrc = jObj.optString("LRC")
            this.app = jObj.optString("App")
            // optString gives "" for a missing key, so app is non-null here. Only values over 20
            // characters are decrypted, after underscores become slashes.
            if (app!!.length > 20) {
                this.app = app!!.replace("_", "/")
                this.app = AppFieldDecryptor.decrypt(app!!)
            }
            val title = jObj.optString("Title")
            // A missing Title yields an empty string, which is still passed to decrypt.
            this.title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Behaves like the two-argument constructor called with isServer true.
     */
    constructor(jObj: JSONObject) {
        try {
            this.isServer = true
            this.id = jObj.optInt("ID")
            this.fileName = jObj.optString("FileName")
            this.lrc = jObj.optString("LRC")
            this.app = jObj.optString("App")
            if (app!!.length > 20) {
                this.app = app!!.replace("_", "/")
                this.app = AppFieldDecryptor.decrypt(app!!)
            }
            val title = jObj.optString("Title")
            this.title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    constructor(isServer: Boolean) {
        this.isServer = isServer
    }

    constructor() {}

    constructor(app: String, fileName: String, title: String, lrc: String?) {
        // The value goes through AppFieldDecryptor, so an 11-character app passes unchanged and
        // others are decrypted regardless of length.
        this.app = AppFieldDecryptor.decrypt(app)
        this.fileName = fileName
        this.title = title
        // A null lyric is stored as an empty string, so lrc stays non-null.
        if (lrc == null) {
            this.lrc = ""
        } else {
            this.lrc = lrc
        }
    }

    companion object {

        /**
         * Unlike the JSONObject constructors, a decrypt failure here propagates to the caller, and
         * app stays null because App is never read.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun fromJson(jObj: JSONObject): Song {
            val song = Song(true)
            song.id = jObj.optInt("ID")
            song.fileName = jObj.optString("FileName")
            song.lrc = jObj.optString("LRC")
            val title = jObj.optString("Title")
            song.title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))
            return song
        }
    }
}
