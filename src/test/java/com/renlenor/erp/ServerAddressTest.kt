/*
 * Plain JUnit tests of ServerAddress's string rules, needing no Android runtime. They pin that
 * only https addresses are accepted, normalised to scheme, lower-case host and a non-default port,
 * and that connection codes are unwrapped. HOME stands in for a missing or quick-tunnel address,
 * and links are compared by host and effective port.
 */
package com.renlenor.erp

import org.junit.Assert.*
import org.junit.Test

class ServerAddressTest {
    private val server = "https://erp.example.com"

    @Test
    fun parseKeepsHttpsHostAndPortAndReadsConnectionCodes() {
        // Input is trimmed and https is added; the case folds "ERP" to lower case, drops the path,
        // keeps 8443 and drops the default 443.
        assertEquals(server, ServerAddress.parse(" erp.example.com "))
        assertEquals("$server:8443", ServerAddress.parse("https://ERP.example.com:8443/login"))
        assertEquals(server, ServerAddress.parse("$server:443"))
        assertEquals(server, ServerAddress.parse("renlenor-erp://connect?v=1&url=https%3A%2F%2Ferp.example.com"))
        // Refused: empty text, http, user info, a single label, a trailing dot, and a code without
        // a url parameter.
        val refused = listOf(
            "", "http://erp.example.com", "https://user@erp.example.com", "erp", "erp.example.com.",
            "renlenor-erp://connect?v=1",
        )
        for (text in refused) assertNull(text, ServerAddress.parse(text))
    }

    @Test
    fun currentSkipsMissingAndQuickTunnelAddresses() {
        assertEquals(ServerAddress.HOME, ServerAddress.current(null))
        assertEquals(ServerAddress.HOME, ServerAddress.current("https://quick-words.trycloudflare.com"))
        assertEquals(server, ServerAddress.current(server))
    }

    @Test
    fun sameComparesHttpsHostAndEffectivePort() {
        // Host case is ignored and explicit 443 equals no port, but 8443 differs from the default.
        assertTrue(ServerAddress.same(server, "https://ERP.example.com:443/orders"))
        assertFalse(ServerAddress.same(server, "https://other.example.com/"))
        assertFalse(ServerAddress.same(server, "http://erp.example.com/"))
        assertFalse(ServerAddress.same("$server:8443", "$server/"))
    }

    @Test
    fun machinePageTakesOneLabelOnTheParentDomainOnly() {
        // A machine page is https on the default port with no user info, exactly one label under
        // machines.example.com, and the server host is erp.example.com.
        assertTrue(ServerAddress.machinePage(server, "https://press-4.machines.example.com/status"))
        val refused = listOf(
            "https://a.b.machines.example.com/", "https://press4.machines.example.org/",
            "https://press4.machines.example.com:8443/", "https://me@press4.machines.example.com/",
            "http://press4.machines.example.com/",
        )
        for (link in refused) assertFalse(link, ServerAddress.machinePage(server, link))
    }

    @Test
    fun alertPageHostAndResolve() {
        assertEquals("$server/machines/", ServerAddress.alertPage(server, "machines"))
        assertNull(ServerAddress.alertPage(server, "reports"))
        assertEquals("erp.example.com", ServerAddress.host("$server:8443"))
        // Relative paths are joined onto the server; absolute links to another host give null.
        assertEquals("$server/orders/7", ServerAddress.resolve(server, "orders/7"))
        assertNull(ServerAddress.resolve(server, "https://evil.example.org/orders"))
    }
}
