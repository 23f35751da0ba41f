/*
 * Frames RouterOS API traffic, where each word is a UTF-8 string preceded by a variable-width
 * length prefix and a single zero byte ends a sentence. encodeSentence and writeSentence turn a
 * word list into bytes through encodeLength, while readSentence reverses this through
 * decodeLength, requireByte and readWord, throwing RouterOsException if the stream ends early.
 * Helpers build and parse the "=key=value" and "?key=value" forms carried inside sentences. The
 * object keeps no state between calls.
 */
package com.velvinor.hotspot.data.routeros

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * RouterOS API word/sentence codec (length-prefixed framing).
 *
 * A sentence is a sequence of word strings terminated by an empty word. A length prefix
 * is variable-size (1–5 bytes).
 */
object RouterOsCodec {

    fun encodeSentence(words: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        for (word in words) {
            val bytes = word.toByteArray(Charsets.UTF_8)
            // The prefix counts UTF-8 bytes, not characters, so "é" gets a prefix of 2.
            out.write(encodeLength(bytes.size))
            out.write(bytes)
        }
        out.write(0) // empty word terminates the sentence
        return out.toByteArray()
    }

    fun writeSentence(output: OutputStream, words: List<String>) {
        output.write(encodeSentence(words))
        output.flush()
    }

    fun readSentence(input: InputStream): List<String> {
        val words = mutableListOf<String>()
        while (true) {
            // Null means the stream ended before a prefix byte. A zero length is the terminator,
            // so a sentence that starts with it yields an empty list.
            val length = decodeLength(input) ?: throw RouterOsException("RouterOS connection closed mid-sentence.")
            if (length == 0) break
            // A negative value can only come from the five-byte form, when its top byte is 0x80 or
            // more and the shift overflows Int.
            if (length < 0) throw RouterOsException("RouterOS word length out of range.")
            words += String(readWord(input, length), Charsets.UTF_8)
        }
        return words
    }

    /** Reads a word of [length] bytes in chunks, so the buffer grows only as bytes arrive. */
    private fun readWord(input: InputStream, length: Int): ByteArray {
        // The chunk is capped at 8192 bytes, so a large declared length is not allocated in full
        // before any data arrives.
        val chunk = ByteArray(minOf(length, READ_CHUNK_SIZE))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = length
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so the loop repeats until the remaining
            // count reaches zero.
            val n = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (n < 0) throw RouterOsException("RouterOS connection closed mid-word.")
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    private const val READ_CHUNK_SIZE = 8192

    /** Builds attribute words like ``=key=value``. */
    fun attributeWords(attributes: Map<String, String>): List<String> =
        attributes.entries.map { (key, value) -> "=$key=$value" }

    /** Builds query words like ``?name=value``, skipping entries with empty values. */
    fun queryWords(query: Map<String, String>): List<String> =
        query.entries.filter { it.value.isNotEmpty() }.map { (key, value) -> "?$key=$value" }

    /** Parses ``=key=value`` attribute words into a map. Other word types (e.g. ``!re``) are ignored. */
    fun parseAttributes(words: List<String>): Map<String, String> {
        val attributes = linkedMapOf<String, String>()
        for (word in words) {
            if (!word.startsWith("=")) continue
            val second = word.indexOf('=', 1)
            // Words with no second '=' (index -1) or with an empty key such as "==x" are skipped.
            // For "=name=a=b" the key is "name" and the value is "a=b". If a key repeats, the
            // later word wins.
            if (second <= 1) continue
            attributes[word.substring(1, second)] = word.substring(second + 1)
        }
        return attributes
    }

    /**
     * The high bits of the first byte give the prefix width: 0 means 1 byte, 10 means 2, 110 means
     * 3, 1110 means 4, and 0xF0 is followed by 4 more bytes. For example, 200 encodes as 0x80
     * 0xC8.
     */
    private fun encodeLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        length < 0x4000 -> byteArrayOf(
            ((length shr 8) or 0x80).toByte(),
            (length and 0xFF).toByte(),
        )
        length < 0x200000 -> byteArrayOf(
            ((length shr 16) or 0xC0).toByte(),
            ((length shr 8) and 0xFF).toByte(),
            (length and 0xFF).toByte(),
        )
        length < 0x10000000 -> byteArrayOf(
            ((length shr 24) or 0xE0).toByte(),
            ((length shr 16) and 0xFF).toByte(),
            ((length shr 8) and 0xFF).toByte(),
            (length and 0xFF).toByte(),
        )
        else -> byteArrayOf(
            0xF0.toByte(),
            ((length shr 24) and 0xFF).toByte(),
            ((length shr 16) and 0xFF).toByte(),
            ((length shr 8) and 0xFF).toByte(),
            (length and 0xFF).toByte(),
        )
    }

    private fun decodeLength(input: InputStream): Int? {
        val first = input.read()
        if (first < 0) return null
        return when {
            (first and 0x80) == 0 -> first
            (first and 0xC0) == 0x80 -> ((first and 0x3F) shl 8) + requireByte(input)
            (first and 0xE0) == 0xC0 -> ((first and 0x1F) shl 16) + (requireByte(input) shl 8) + requireByte(input)
            (first and 0xF0) == 0xE0 -> ((first and 0x0F) shl 24) + (requireByte(input) shl 16) + (requireByte(input) shl 8) + requireByte(input)
            else -> (requireByte(input) shl 24) + (requireByte(input) shl 16) + (requireByte(input) shl 8) + requireByte(input)
        }
    }

    private fun requireByte(input: InputStream): Int {
        val b = input.read()
        // Unlike the null returned when the stream ends before a prefix, an end inside a prefix is
        // an error.
        if (b < 0) throw RouterOsException("RouterOS connection closed mid-length.")
        return b
    }
}
