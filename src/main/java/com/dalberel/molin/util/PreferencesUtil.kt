/*
 * Opens the named private SharedPreferences file on every call. The writers save with apply, so
 * they return before the value reaches disk, but later reads in the same process already see it.
 */
package com.dalberel.molin.util

import android.content.Context

/** Values kept in a named preferences file. */
object PreferencesUtil {
    fun putInt(context: Context, fileName: String, key: String, value: Int) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }

    fun putString(context: Context, fileName: String, key: String, value: String) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getString(context: Context, fileName: String, key: String, defValue: String?): String? =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue)
}
