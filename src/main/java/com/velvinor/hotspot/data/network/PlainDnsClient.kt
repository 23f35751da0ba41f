/*
 * Builds a one-question A-record DNS query, sends it to a named resolver over UDP, retries over
 * TCP if the UDP exchange throws, and reads IPv4 addresses out of the reply. The id drawn in
 * resolve is written into the query and checked against the reply's header, so a reply to any
 * other query is dropped. Transport and parse failures both end in an empty list, not an
 * exception.
 */
package com.velvinor.hotspot.data.network

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

/**
 * Resolves A records straight from a given resolver, for when the system resolver has already failed a lookup.
 *
 * This means trusting a plaintext answer with no DNSSEC, so this module is the fallback of last
 * resort. A query goes over UDP, and over TCP if the UDP exchange fails.
 */
internal object PlainDnsClient {

    private val random = SecureRandom()

    fun resolve(resolver: String, hostname: String): List<InetAddress> {
        // nextInt(0xFFFF) gives 0 through 65534, which always fits the 16-bit id field.
        val id = random.nextInt(0xFFFF)
        val query = buildQuery(id, hostname)
        val response = runCatching { overUdp(resolver, query) }.getOrElse { null }
            ?: runCatching { overTcp(resolver, query) }.getOrElse { null }
            ?: return emptyList()
        return runCatching { readAnswers(response, id) }.getOrElse { emptyList() }
    }

    /** One question, standard query, recursion desired: the resolver does the walking. */
    private fun buildQuery(id: Int, hostname: String): ByteArray {
        val labels = hostname.trim('.').split('.')
        // Size is the 12-byte header, plus one length byte and the text of each label, plus the
        // zero terminator, plus 4 bytes of type and class. For "a.bc" that is 12 + 2 + 3 + 1 + 4 =
        // 22.
        val size = HEADER_BYTES + labels.sumOf { it.length + 1 } + 1 + QUESTION_TAIL
        val query = ByteArray(size)
        var at = 0

        // Writes big-endian and advances the shared cursor `at`, so the writes must happen in wire
        // order.
        fun writeShort(value: Int) {
            query[at++] = value.ushr(8).toByte()
            query[at++] = value.toByte()
        }

        writeShort(id)
        writeShort(FLAG_RECURSION_DESIRED)
        writeShort(1) // one question
        // Answer, authority and additional counts are zero in a query.
        writeShort(0)
        writeShort(0)
        writeShort(0)

        for (label in labels) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            // Each label goes on the wire as its length byte followed by its bytes.
            query[at++] = bytes.size.toByte()
            bytes.copyInto(query, at)
            at += bytes.size
        }
        // A zero-length label ends the name.
        query[at++] = 0
        writeShort(TYPE_A)
        writeShort(CLASS_IN)
        return query
    }

    private fun overUdp(resolver: String, query: ByteArray): ByteArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MILLIS
            socket.send(
                DatagramPacket(query, query.size, InetAddress.getByName(resolver), DNS_PORT)
            )
            val buffer = ByteArray(MAX_UDP_RESPONSE)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // The buffer is larger than most replies, so it is trimmed to the bytes actually
            // received.
            return buffer.copyOf(packet.length)
        }
    }

    private fun overTcp(resolver: String, query: ByteArray): ByteArray {
        Socket().use { socket ->
            socket.soTimeout = TIMEOUT_MILLIS
            socket.connect(InetSocketAddress(InetAddress.getByName(resolver), DNS_PORT), TIMEOUT_MILLIS)
            val out = DataOutputStream(socket.getOutputStream())
            // DNS over TCP prefixes each message with a two-byte length, and the reply is read
            // back the same way.
            out.writeShort(query.size)
            out.write(query)
            out.flush()
            val input = DataInputStream(socket.getInputStream())
            val response = ByteArray(input.readUnsignedShort())
            input.readFully(response)
            return response
        }
    }

    private fun readAnswers(response: ByteArray, expectedId: Int): List<InetAddress> {
        if (response.size < HEADER_BYTES) return emptyList()
        if (readShort(response, 0) != expectedId) return emptyList()

        val flags = readShort(response, 2)
        // The low four bits of the flags are the response code, and any nonzero code means the
        // lookup failed.
        val rcode = flags and 0x000F
        if (rcode != 0) return emptyList()

        val answers = readShort(response, 6)
        if (answers == 0) return emptyList()

        var at = HEADER_BYTES
        val questions = readShort(response, 4)
        // Each question is a name followed by 4 bytes of type and class, and all of it is skipped
        // to reach the answers.
        repeat(questions) { at = skipName(response, at) + QUESTION_TAIL }

        val addresses = ArrayList<InetAddress>()
        repeat(answers) {
            // The fixed part is type 2, class 2, TTL 4 and data length 2, which is why rdLength
            // sits at offset 8. A truncated record returns what has been collected so far.
            if (at + ANSWER_FIXED > response.size) return addresses
            at = skipName(response, at)
            if (at + ANSWER_FIXED > response.size) return addresses
            val type = readShort(response, at)
            val rdLength = readShort(response, at + 8)
            at += ANSWER_FIXED
            if (at + rdLength > response.size) return addresses

            // Only A records with 4 data bytes are kept, and other types such as CNAME are stepped
            // over by rdLength.
            if (type == TYPE_A && rdLength == 4) {
                runCatching { InetAddress.getByAddress(response.copyOfRange(at, at + 4)) }
                    .getOrNull()?.let(addresses::add)
            }
            at += rdLength
        }
        return addresses
    }

    private fun readShort(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    /** Steps over an encoded name, which is either a run of labels or a compression pointer. */
    private fun skipName(response: ByteArray, start: Int): Int {
        var at = start
        while (at < response.size) {
            val length = response[at].toInt() and 0xFF
            when {
                length == 0 -> return at + 1
                // Top two bits set mark a two-byte compression pointer, which ends the name.
                length and 0xC0 == 0xC0 -> return at + 2
                else -> at += length + 1
            }
        }
        // Running off the end returns the array size, so the caller's bounds checks stop parsing.
        return at
    }

    private const val DNS_PORT = 53
    private const val TIMEOUT_MILLIS = 5_000
    private const val MAX_UDP_RESPONSE = 1_500
    private const val HEADER_BYTES = 12
    private const val QUESTION_TAIL = 4
    private const val ANSWER_FIXED = 10

    private const val TYPE_A = 1
    private const val CLASS_IN = 1
    private const val FLAG_RECURSION_DESIRED = 0x0100
}
