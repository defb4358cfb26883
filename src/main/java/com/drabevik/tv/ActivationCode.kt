/*
 * Packs and checks 20-digit activation codes. normalize keeps only digits, format groups a valid
 * code for display, and urlIdOf turns a panel URL into a seven-digit URL-ID. parse splits a code
 * into its fields once its two trailing digits match the weighted sum of the first 18.
 */
package com.drabevik.tv

import java.util.zip.CRC32

/**
 * Aktivierungscode aus 20 Ziffern: Version (1), URL-ID (7),
 * Kunden-ID (10) und zwei Prüfziffern. parse() prüft nur Länge und
 * Prüfziffern, nicht ob die URL-ID zu einem Panel passt.
 */
object ActivationCode {

    const val VERSION = 1

    data class Parsed(
        val ok: Boolean,
        val versionByte: Int = 0,
        val urlId: Int = 0,
        val customerId: Long = 0L,
        val reason: String? = null,
    )

    fun normalize(input: String): String =
        input.filter { it.isDigit() }

    fun format(code: String): String {
        val clean = normalize(code)
        // Input that does not reduce to exactly 20 digits is returned unchanged, not normalized. A
        // valid code becomes four space-separated groups of five.
        if (clean.length != 20) return code
        return clean.chunked(5).joinToString(" ")
    }

    /**
     * lowercase(trim(url)) -> CRC32, mod 10^7.
     */
    fun urlIdOf(panelUrl: String): Int {
        val u = panelUrl.trim().lowercase().trimEnd(*charArrayOf())
        val crc = CRC32().also { it.update(u.toByteArray(Charsets.UTF_8)) }
        // CRC32-Wert ist unsigned 32-Bit; `% 10_000_000` braucht Long.
        return ((crc.value and 0xFFFFFFFFL) % 10_000_000L).toInt()
    }

    fun parse(input: String): Parsed {
        val clean = normalize(input)
        if (clean.length != 20) {
            return Parsed(false, reason = "length")
        }
        // Digits 0–17 form the body and 18–19 the check digits. The offsets below follow the
        // 1/7/10 field layout.
        val body = clean.substring(0, 18)
        val cd   = clean.substring(18, 20)
        if (cd != checkDigits(body)) {
            return Parsed(false, reason = "checksum")
        }
        val versionByte = body.substring(0, 1).toInt()
        val urlId       = body.substring(1, 8).toInt()
        val customerId  = body.substring(8, 18).toLong()
        return Parsed(true, versionByte, urlId, customerId)
    }

    private fun checkDigits(body: String): String {
        var sum = 0
        for (i in body.indices) {
            val d = body[i].code - '0'.code
            // Weights cycle 1..9 twice over the 18 body digits. For example, a 1 at index 0 and at
            // index 17 with zeros elsewhere gives 1*1 + 1*9 = 10, which yields "10". A sum of 107
            // yields "07".
            sum += d * ((i % 9) + 1)
        }
        return (sum % 100).toString().padStart(2, '0')
    }
}
