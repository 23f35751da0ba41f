/*
 * Runs RouterOsConnection against FakeRouter, a RouterOS API server on a loopback socket, and
 * tests RouterOsCodec's framing and parsing directly. FakeRouter accepts each connection on its
 * own daemon thread and answers one sentence at a time, in a fixed order of rules: plain login,
 * challenge response, challenge request, any other login, the not-logged-in guard, then the
 * hotspot user commands. Each connection test must run connect(), then login(), then command(). A
 * trap or fatal reply must reach the caller as a RouterOsException carrying the router's message.
 */
package com.velvinor.hotspot.data.routeros

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Talking to the owner's MikroTik router over the RouterOS API. Under Robolectric: coroutines
 * touch Android's classes, which exist only in its sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class RouterOsTest {

    /**
     * A router on this machine that speaks the API: it keeps hotspot users, and either accepts
     * the plain login or, like older RouterOS, only the challenge/response one.
     */
    private class FakeRouter(val legacyLogin: Boolean) : AutoCloseable {
        /**
         * Two users to start with, so the first add returns id *3 and an unfiltered print returns
         * 2 rows; the list is shared by all connections to this router.
         */
        val users = mutableListOf(mapOf("name" to "41001", "profile" to "1GB"), mapOf("name" to "52001", "profile" to "5GB"))
        /**
         * Port 0 lets the OS pick a free port (read through port); the backlog is 10, and binding
         * to loopback keeps the router off other interfaces.
         */
        private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        val port get() = server.localPort

        init {
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    // accept() throws once close() shuts the socket, which ends the loop.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    // serve() loops until reading fails when the client disconnects; runCatching
                    // swallows that failure, and use() closes the socket.
                    thread(isDaemon = true) { runCatching { socket.use(::serve) } }
                }
            }
        }

        private fun serve(socket: Socket) {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // The same hex challenge goes to every login, so the expected MD5 answer below is the
            // same on every run.
            val challenge = "0123456789abcdef0123456789abcdef"
            // Per connection: each new socket must log in again before it may run commands.
            var loggedIn = false
            while (true) {
                val words = RouterOsCodec.readSentence(input)
                val attrs = RouterOsCodec.parseAttributes(words.drop(1))
                val reply: List<List<String>> = when {
                    // When legacy is off, a login carrying a password is checked directly; when
                    // legacy is on, this rule is skipped and the same request falls through to the
                    // "cannot log in" trap below, so the client must then ask for the challenge.
                    words[0] == "/login" && "password" in attrs && !legacyLogin ->
                        if (attrs["name"] == "admin" && attrs["password"] == "secret") {
                            loggedIn = true; listOf(listOf("!done"))
                        } else listOf(listOf("!trap", "=message=invalid user name or password (6)"))
                    words[0] == "/login" && "response" in attrs -> {
                        val md5 = MessageDigest.getInstance("MD5")
                        // The expected answer is "00" followed by the hex MD5 of a zero byte, the
                        // password and the challenge's raw bytes (each pair of hex digits becomes
                        // one byte).
                        md5.update(0)
                        md5.update("secret".toByteArray())
                        md5.update(challenge.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                        val expected = "00" + md5.digest().joinToString("") { "%02x".format(it) }
                        if (attrs["name"] == "admin" && attrs["response"] == expected) {
                            loggedIn = true; listOf(listOf("!done"))
                        } else listOf(listOf("!trap", "=message=invalid user name or password (6)"))
                    }
                    // A login with neither password nor response asks for the challenge, which
                    // comes back in the ret attribute.
                    words[0] == "/login" && legacyLogin && "password" !in attrs -> listOf(listOf("!done", "=ret=$challenge"))
                    words[0] == "/login" -> listOf(listOf("!trap", "=message=cannot log in"))
                    // Comes after every login rule, so /login is always answered while other
                    // commands need a session.
                    !loggedIn -> listOf(listOf("!fatal", "=message=not logged in"))
                    words[0] == "/ip/hotspot/user/print" -> {
                        // Only ?profile= query words filter the list; any other query word is
                        // ignored, and an empty wanted list returns every user.
                        val wanted = words.filter { it.startsWith("?profile=") }.map { it.removePrefix("?profile=") }
                        users.filter { wanted.isEmpty() || it["profile"] in wanted }
                            .map { user -> listOf("!re") + user.map { (k, v) -> "=$k=$v" } } + listOf(listOf("!done"))
                    }
                    words[0] == "/ip/hotspot/user/add" -> {
                        users += mapOf("name" to attrs.getValue("name"), "profile" to attrs.getValue("profile"))
                        // The ret id is the list size after the add, so it matches the ids handed
                        // out so far only while users are never removed.
                        listOf(listOf("!done", "=ret=*${users.size}"))
                    }
                    else -> listOf(listOf("!trap", "=message=no such command"))
                }
                reply.forEach { RouterOsCodec.writeSentence(output, it) }
            }
        }

        override fun close() = server.close()
    }

    private var router: FakeRouter? = null

    @After
    fun stopRouter() {
        router?.close()
    }

    @Test
    fun logsInAddsAndListsHotspotUsers() = runBlocking {
        val router = FakeRouter(legacyLogin = false).also { router = it }
        val connection = RouterOsConnection("127.0.0.1", router.port, "admin", "secret", timeoutMs = 5_000)
        connection.connect()
        connection.login()
        val added = connection.command("/ip/hotspot/user/add", mapOf("name" to "52002", "profile" to "5GB"))
        assertEquals("*3", added.done["ret"])
        val listed = connection.command("/ip/hotspot/user/print", query = mapOf("profile" to "5GB", "comment" to ""))
        assertEquals(listOf("52001", "52002"), listed.rows.map { it["name"] })
        // A trap becomes an exception with the router's message.
        val error = assertThrows(RouterOsException::class.java) { runBlocking { connection.command("/nothing") } }
        assertEquals("no such command", error.message)
        connection.close()
    }

    @Test
    fun fallsBackToTheChallengeLoginOfOlderRouters() = runBlocking {
        val router = FakeRouter(legacyLogin = true).also { router = it }
        val connection = RouterOsConnection("127.0.0.1", router.port, "admin", "secret", timeoutMs = 5_000)
        connection.connect()
        connection.login()
        assertEquals(2, connection.command("/ip/hotspot/user/print").rows.size)
        connection.close()

        // A wrong password gets past the challenge request and fails at the response check, so the
        // error carries that trap's message.
        val wrong = RouterOsConnection("127.0.0.1", router.port, "admin", "wrong", timeoutMs = 5_000)
        wrong.connect()
        val error = assertThrows(RouterOsException::class.java) { runBlocking { wrong.login() } }
        assertEquals("invalid user name or password (6)", error.message)
        wrong.close()
    }

    @Test
    fun framesWordsWithByteLengthPrefixes() {
        val long = "é".repeat(100) // 100 chars, 200 UTF-8 bytes: a two-byte prefix
        val bytes = RouterOsCodec.encodeSentence(listOf("/login", long))
        assertArrayEquals(byteArrayOf(6) + "/login".toByteArray(), bytes.copyOfRange(0, 7))
        // A length of 200 is over 0x7F, so it takes two bytes: 0x8000 | 200 gives 0x80 then 0xC8,
        // with the count in bytes, not characters.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0xC8.toByte()), bytes.copyOfRange(7, 9))
        // A zero-length word ends the sentence.
        assertEquals(0, bytes.last().toInt())
        assertEquals(listOf("/login", long), RouterOsCodec.readSentence(ByteArrayInputStream(bytes)))
        // A sentence cut short is an error, not a shorter sentence.
        assertThrows(RouterOsException::class.java) {
            // Cutting at byte 100 stops inside the 200-byte word, and that must throw.
            RouterOsCodec.readSentence(ByteArrayInputStream(bytes.copyOfRange(0, 100)))
        }
    }

    @Test
    fun parsesAttributeWords() {
        // This case shows the parsing rules: words without a leading "=" (such as !re) are
        // ignored, a value keeps any further "=" (a=b), "==skipped" with its empty key and
        // "=nokey" with no second "=" are both dropped, and a repeated key keeps its last value
        // (x).
        assertEquals(
            mapOf("comment" to "a=b", "name" to "x"),
            RouterOsCodec.parseAttributes(listOf("!re", "=comment=a=b", "==skipped", "=nokey", "=name=y", "=name=x")),
        )
        // Query words are ?key=value, and entries with an empty value are left out.
        assertEquals(listOf("?profile=5GB"), RouterOsCodec.queryWords(mapOf("profile" to "5GB", "comment" to "")))
    }
}
