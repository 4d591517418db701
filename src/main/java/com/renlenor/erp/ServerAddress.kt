package com.renlenor.erp

/** Pure URL rules, without any SharedPreferences access. */
object ServerAddress {
    /** Returned when no usable server is saved. */
    const val HOME = ""

    private const val SCHEME = "renlenor-erp"

    fun current(saved: String?): String? {
        val host = saved?.let {
            try { java.net.URI(it).host?.lowercase() } catch (_: Throwable) { null }
        }
        // Saved quick-tunnel addresses are not used.
        return if (host == null || host.endsWith(".trycloudflare.com")) HOME else saved
    }

    fun parse(text: String?): String? = try {
        parseOrNull(text)
    } catch (_: Throwable) {
        null
    }

    private fun parseOrNull(text: String?): String? {
        var raw = text?.trim().orEmpty()
        if (raw.startsWith("$SCHEME:", ignoreCase = true)) {
            raw = parameter(java.net.URI(raw).rawQuery.orEmpty(), "url") ?: return null
        }
        if (raw.isEmpty()) return null
        if (!raw.contains("://")) raw = "https://$raw"
        val uri = java.net.URI(raw)
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase() ?: return null
        if (!host.contains('.') || host.endsWith('.')) return null
        val port = uri.port.takeIf { it != -1 && it != 443 }
        return if (port == null) "https://$host" else "https://$host:$port"
    }

    /** Equal means same HTTPS scheme, host, and effective port. */
    fun same(server: String?, link: String?): Boolean {
        if (server == null || link == null) return false
        val application = try { java.net.URI(server) } catch (_: Throwable) { return false }
        val candidate = try { java.net.URI(link) } catch (_: Throwable) { return false }
        return candidate.scheme.equals("https", ignoreCase = true) &&
            application.host != null &&
            application.host.equals(candidate.host, ignoreCase = true) &&
            effectivePort(application) == effectivePort(candidate)
    }

    /** True for an HTTPS <prefix>.machines.<parent-domain> link on the default port. */
    fun machinePage(server: String?, link: String?): Boolean {
        val serverHost = try { server?.let { java.net.URI(it).host?.lowercase() } } catch (_: Throwable) { null } ?: return false
        val candidate = try { java.net.URI(link ?: return false) } catch (_: Throwable) { return false }
        val host = candidate.host?.lowercase() ?: return false
        val domain = serverHost.substringAfter('.', "")
        if (domain.isEmpty() || !candidate.scheme.equals("https", ignoreCase = true) ||
            candidate.rawUserInfo != null ||
            (candidate.port != -1 && candidate.port != 443)) return false
        val prefix = host.removeSuffix(".machines.$domain")
        return prefix != host && Regex("[a-z0-9-]+").matches(prefix)
    }

    /** Converts a push payload label to a fixed ERP page; unknown labels do nothing. */
    fun alertPage(server: String?, open: String?): String? =
        if (server != null && open == "machines") "$server/machines/" else null

    /** Display form: the bare host, or the input itself when it has none. */
    fun host(server: String): String =
        try { java.net.URI(server).host ?: server } catch (_: Throwable) { server }

    /** Resolve an in-application link and reject anything outside the saved server's origin. */
    fun resolve(server: String, link: String): String? {
        val resolved = try { java.net.URI("$server/").resolve(link).toString() } catch (_: Throwable) { null }
        return resolved?.takeIf { same(server, it) }
    }

    private fun effectivePort(uri: java.net.URI): Int =
        if (uri.port == -1) 443 else uri.port

    private fun parameter(query: String, name: String): String? =
        query.split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == name }?.get(1)
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
}
