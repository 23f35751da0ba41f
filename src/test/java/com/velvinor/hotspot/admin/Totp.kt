package com.velvinor.hotspot.admin

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The authenticator app's code for [secret] (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits). */
internal fun totp(secret: String): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bits = secret.replace(" ", "").map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
    val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
    val at = mac.last().toInt() and 0x0f
    val value = ByteBuffer.wrap(mac, at, 4).int and 0x7fffffff
    return (value % 1_000_000).toString().padStart(6, '0')
}
