/*
 * Talks to a RouterOS device over its API on a plain TCP socket, one request at a time. Callers
 * connect, then login, then issue commands or scripts, and finally close. The socket and its two
 * streams are shared state: connecting sets them and closing clears them. Each request writes one
 * sentence, then reads reply sentences until "!done", collecting "!re" rows, and throws on "!trap"
 * or "!fatal".
 */
package com.velvinor.hotspot.data.routeros

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RouterOsConnection(
    private val host: String,
    private val port: Int,
    private val username: String,
    private val password: String,
    private val timeoutMs: Int = 15_000,
) {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    suspend fun connect() = withContext(Dispatchers.IO) {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        socket.soTimeout = timeoutMs
        this@RouterOsConnection.socket = socket
        input = socket.getInputStream()
        output = socket.getOutputStream()
    }

    /**
     * Any is the common type of the two branches: the plain login yields a command result, while
     * the fallback yields Unit. Any exception from the plain login triggers the fallback, which
     * reconnects before the challenge/response exchange.
     */
    suspend fun login(): Any = withContext(Dispatchers.IO) {
        try {
            executeSentence(listOf("/login", "=name=$username", "=password=$password"))
        } catch (_: Exception) {
            // Older RouterOS versions only accept the challenge/response login on a fresh connection.
            closeBlocking()
            connectBlocking()
            loginLegacyBlocking()
            Unit
        }
    }

    suspend fun command(
        command: String,
        attributes: Map<String, String> = emptyMap(),
        query: Map<String, String> = emptyMap(),
    ): RouterOsCommandResult = withContext(Dispatchers.IO) {
        executeSentence(listOf(command) + RouterOsCodec.attributeWords(attributes) + RouterOsCodec.queryWords(query))
    }

    suspend fun runScript(source: String) {
        // The current milliseconds in base 36 give a short script name that is unique per
        // millisecond.
        val name = "velvinor-run-${System.currentTimeMillis().toString(36)}"
        command("/system/script/add", mapOf("name" to name, "source" to source))
        try {
            command("/system/script/run", mapOf("number" to name))
        } catch (e: Throwable) {
            runCatching { command("/system/script/remove", mapOf("numbers" to name)) }
            throw e
        }
        runCatching { command("/system/script/remove", mapOf("numbers" to name)) }
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        closeBlocking()
    }

    private fun connectBlocking() {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        socket.soTimeout = timeoutMs
        this.socket = socket
        input = socket.getInputStream()
        output = socket.getOutputStream()
    }

    private fun loginLegacyBlocking() {
        val challenge = executeSentence(listOf("/login")).done["ret"]
            ?: throw RouterOsException("RouterOS legacy login challenge missing.")
        // The challenge is a hex string read two characters per byte, e.g. "a1" becomes 0xA1,
        // which is the signed byte -95.
        val challengeBytes = challenge.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Response is MD5(0x00 + password + challenge) as hex.
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(0)
        md5.update(password.toByteArray(Charsets.UTF_8))
        md5.update(challengeBytes)
        val response = md5.digest().joinToString("") { "%02x".format(it) }
        // The "00" prefix is the hex form of the zero byte hashed first.
        executeSentence(listOf("/login", "=name=$username", "=response=00$response"))
    }

    private fun executeSentence(sentence: List<String>): RouterOsCommandResult {
        val out = output ?: throw RouterOsException("RouterOS socket is not connected.")
        RouterOsCodec.writeSentence(out, sentence)

        val rows = mutableListOf<Map<String, String>>()
        while (true) {
            val input = input ?: throw RouterOsException("RouterOS socket is not connected.")
            val received = RouterOsCodec.readSentence(input)
            // An empty sentence maps to "!empty", which, like any other unlisted type, matches no
            // branch, so the loop reads the next sentence.
            val type = received.firstOrNull() ?: "!empty"
            val attrs = RouterOsCodec.parseAttributes(received.drop(1))
            when (type) {
                "!re" -> rows.add(attrs)
                "!done" -> return RouterOsCommandResult(rows, attrs)
                "!trap", "!fatal" -> throw RouterOsException(attrs["message"] ?: "RouterOS command failed: $type")
            }
        }
    }

    /**
     * Each close is wrapped separately so one failure does not skip the rest. Nulling the fields
     * makes later requests throw "not connected" until a reconnect.
     */
    private fun closeBlocking() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }
}
