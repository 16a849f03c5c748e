package com.dalberel.molin.entity

import androidx.annotation.Keep
import com.dalberel.molin.core.MusicAppState
import util.security.aes.AESEncodeAndDecode
import java.io.Serializable
import org.json.JSONObject

@Keep
open class Song : Serializable {

    var id: Int = 0
    var duration: Int = 0
    var fileSize: Long = 0
    var LRC: String = ""
    private var sequence: Int = 0
    var App: String? = null
    var FileName: String? = null
        /**
         * @return the local file location once loaded, else the file name
         */
        get() {

            // Once loaded, this returns fileLocation, which is null until setFileLocation is
            // called.
            return if (MusicAppState.getInstance().isLoaded) {
                fileLocation
            } else field

        }
    var Title: String? = null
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
        try {
            this.id = jObj.optInt("ID")
            this.FileName = jObj.optString("FileName")
            this.LRC = jObj.optString("LRC")
            this.App = jObj.optString("App")
            // optString gives "" for a missing key, so App is non-null here. Only values over 20
            // characters are decrypted, after underscores become slashes.
            if (App!!.length > 20) {
                this.App = App!!.replace("_", "/")
                this.App = AppFieldDecryptor.decrypt(App!!)
            }
            val title = jObj.optString("Title")
            this.Title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same parsing as the two-argument constructor, but the song is always marked as coming from
     * the server.
     */
    constructor(jObj: JSONObject) {
        try {
            this.isServer = true
            this.id = jObj.optInt("ID")
            this.FileName = jObj.optString("FileName")
            this.LRC = jObj.optString("LRC")
            this.App = jObj.optString("App")
            if (App!!.length > 20) {
                this.App = App!!.replace("_", "/")
                this.App = AppFieldDecryptor.decrypt(App!!)
            }
            val title = jObj.optString("Title")
            this.Title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    constructor(isServer: Boolean) {
        this.isServer = isServer
    }

    constructor() {}

    constructor(app: String, fileName: String, title: String, LRC: String?) {
        this.App = AppFieldDecryptor.decrypt(app)
        this.FileName = fileName
        this.Title = title
        if (LRC == null) {
            this.LRC = ""
        } else {
            this.LRC = LRC
        }
    }

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun fromJson(jObj: JSONObject): Song {
            val song = Song(true)
            song.id = jObj.optInt("ID")
            song.FileName = jObj.optString("FileName")
            song.LRC = jObj.optString("LRC")
            val title = jObj.optString("Title")
            song.Title = AESEncodeAndDecode.decrypt(title.replace("_", "/"))
            return song
        }
    }
}
