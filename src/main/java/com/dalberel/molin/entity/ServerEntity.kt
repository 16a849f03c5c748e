/*
 * Describes the backend addresses the app talks to, with built-in defaults, and loads the real
 * list from the bundled server.json asset. loadServerList parses the asset with Gson, runs each
 * address through AppFieldDecryptor.decrypt and stores the result in the shared MusicAppState.
 * getFirstServer only reads that shared list, so it returns loaded values only after
 * loadServerList has succeeded; until then it hands back a fresh entity carrying the defaults.
 */
package com.dalberel.molin.entity

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.MusicAppState
import com.google.gson.JsonSyntaxException

@Keep
class ServerEntity {

    var ServerURL: String? = "https://www.api-server.example/"
    var ServiceURL: String? = "https://www.service-host.example/"
    private var DisplayURL: String? = "https://www.display-site.example"

    // Falls back to the default display address when none is set
    fun getDisplayURL(): String {
        if (DisplayURL == null) {
            DisplayURL = "http://www.display-site.example"
        }
        return DisplayURL!!
    }

    fun setDisplayURL(url: String?) {
        DisplayURL = url
    }

    companion object {
        fun getFirstServer(): ServerEntity {
            val serverEntities = MusicAppState.getInstance().serverEntities
            // A null list (nothing loaded) and an empty one both fall through to a
            // default-constructed entity.
            if (serverEntities != null && serverEntities.size > 0)
                return serverEntities[0]
            return ServerEntity()
        }

        /**
         * 加载服务器列表
         * @param context Context
         * @return List of Server
         */
        fun loadServerList(context: Context?): List<ServerEntity> {
            // A null context throws here through the non-null assertion.
            val jsonString = AppUtils.readAsset(context!!, "server.json")
            val type = object : TypeToken<ArrayList<ServerEntity>>() {}.type
            val gson = Gson()
            var result = ArrayList<ServerEntity>()

            try {
                result = gson.fromJson(jsonString, type)
            } catch (e: JsonSyntaxException) {
                // On malformed JSON the empty list is returned and the shared state keeps whatever
                // it held before.
                return result
            }

            for (server in result) {
                // A null field comes back as the string "null", and an 11-character value is kept
                // as is.
                server.DisplayURL = AppFieldDecryptor.decrypt(server.DisplayURL)
                server.ServerURL = AppFieldDecryptor.decrypt(server.ServerURL)
                server.ServiceURL = AppFieldDecryptor.decrypt(server.ServiceURL)
            }
            MusicAppState.getInstance().serverEntities = result
            return result
        }

    }
}
