/*
 * Reads and writes the saved server address in the private "erp" preferences and hands every URL
 * check to ServerAddress, so get, owns and machinePage all judge the same filtered value.
 */
package com.renlenor.erp

import android.content.Context
import android.net.Uri

object Server {
    private const val PREFS = "erp"
    private const val KEY = "server"
    fun get(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing, unparsable or quick-tunnel address comes back as ServerAddress.HOME rather
        // than null.
        return ServerAddress.current(prefs.getString(KEY, null))
    }
    fun save(context: Context, server: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, server).apply()
    fun parse(text: String?): String? = ServerAddress.parse(text)

    fun owns(context: Context, uri: Uri?): Boolean =
        ServerAddress.same(get(context), uri?.toString())

    /** True when [uri] is a machines page on this server's parent domain. */
    fun machinePage(context: Context, uri: Uri?): Boolean =
        ServerAddress.machinePage(get(context), uri?.toString())
}
