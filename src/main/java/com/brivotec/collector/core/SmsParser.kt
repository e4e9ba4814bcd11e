/*
 * Turns an SMS body and sender into a ParsedSms holding a payment method, an amount and a
 * transaction reference, and also offers a looser relevance check. Both entry points first map
 * localized digits to ASCII, so every later regex only has to match 0-9. parse needs all three
 * fields to be found. looksRelevant accepts a detected method, a keyword, or an amount together
 * with a reference. The object keeps no state.
 */
package com.brivotec.collector.core

import kotlin.math.abs

object SmsParser {
    /**
     * Returns null when either input is blank after trimming or when any field is missing; the
     * stored sender is the trimmed, digit-normalized form.
     */
    fun parse(message: String, sender: String): ParsedSms? {
        val normalizedMessage = normalizeLocalizedDigits(message).trim()
        val normalizedSender = normalizeLocalizedDigits(sender).trim()
        if (normalizedMessage.isEmpty() || normalizedSender.isEmpty()) return null

        val method = detectMethod(normalizedMessage, normalizedSender) ?: return null
        val amount = extractAmount(normalizedMessage) ?: return null
        val reference = extractTrxId(normalizedMessage) ?: return null

        return ParsedSms(
            method = method,
            amount = amount,
            trxId = reference,
            sender = normalizedSender
        )
    }

    fun looksRelevant(message: String, sender: String): Boolean {
        val body = normalizeLocalizedDigits(message).trim()
        val senderValue = normalizeLocalizedDigits(sender).trim()
        if (body.isEmpty() || senderValue.isEmpty()) return false
        if (detectMethod(body, senderValue) != null) return true

        // Sender and body are joined, so a keyword in either one counts; matching is plain
        // substring search on lowercased text.
        val context = "$senderValue $body".lowercase()
        val keywords = listOf(
            "cash in",
            "cash out",
            "cashout",
            "received",
            "payment",
            "paid",
            "trx",
            "txn",
            "ref"
        )
        if (keywords.any { context.contains(it) }) return true

        // As a last resort, a message with no method or keyword still counts when both an amount
        // and a reference can be extracted.
        return extractAmount(body) != null && extractTrxId(body) != null
    }

    /**
     * Providers are checked in a fixed order and the first hit wins, so a body naming both bkash
     * and nagad yields "bkash". Sender suffixes are compared after every non-digit is dropped, so
     * spaces or a plus sign do not block a match.
     */
    private fun detectMethod(message: String, sender: String): String? {
        val body = message.lowercase()
        val source = sender.lowercase()
        val digitsOnlySender = sender.filter(Char::isDigit)

        return when {
            body.contains("bkash") || body.contains("b-kash") || source.contains("bkash") || digitsOnlySender.endsWith("16247") -> "bkash"
            body.contains("nagad") || source.contains("nagad") || digitsOnlySender.endsWith("16167") -> "nagad"
            body.contains("rocket") || body.contains("dbbl") || source.contains("rocket") || source.contains("dbbl") || digitsOnlySender.endsWith("16216") -> "rocket"
            body.contains("upay") || body.contains("u pay") || source.contains("upay") -> "upay"
            body.contains("cellfin") || body.contains("cell-fin") || body.contains("cell fin") || source.contains("cellfin") -> "cellfin"
            else -> null
        }
    }

    /**
     * Patterns run in order: a currency marker before the number, a marker after it, then a
     * keyword followed by up to 20 non-digits. Thousands groups may be split by comma, dot or
     * space, and the lookahead keeps a longer digit run from being cut short.
     */
    private fun extractAmount(message: String): Double? {
        // Keep both English and common Bengali currency markers for local-language SMS.
        val amountPatterns = listOf(
            Regex(
                "(?:tk|taka|bdt|৳|টাকা)\\s*([0-9]{1,3}(?:[,.\\s][0-9]{3})*(?:[.,][0-9]{1,2})?(?![0-9])|[0-9]+(?:[.,][0-9]{1,2})?)",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                "([0-9]{1,3}(?:[,.\\s][0-9]{3})*(?:[.,][0-9]{1,2})?|[0-9]+(?:[.,][0-9]{1,2})?)\\s*(?:tk|taka|bdt|৳|টাকা)",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                "(?:cash\\s*in|received|payment|paid|deposit|credited|debited)[^0-9]{0,20}([0-9]{1,3}(?:[,.\\s][0-9]{3})*(?:[.,][0-9]{1,2})?(?![0-9])|[0-9]+(?:[.,][0-9]{1,2})?)",
                RegexOption.IGNORE_CASE
            )
        )

        for (regex in amountPatterns) {
            // Only the first match of each pattern is tried; if it is not a positive finite value,
            // the next pattern is used.
            val raw = regex.find(message)?.groupValues?.getOrNull(1) ?: continue
            val parsed = parseFlexibleAmount(raw)
            if (parsed != null && parsed > 0.0 && !parsed.isNaN() && !parsed.isInfinite()) {
                return abs(parsed)
            }
        }
        return null
    }

    /**
     * Labeled patterns run first, then a scan for any 8 to 40 character word mixing letters and
     * digits; the result is upper-cased, with spaces and edge punctuation removed.
     */
    private fun extractTrxId(message: String): String? {
        val labeledPatterns = listOf(
            Regex(
                "(?:trx(?:\\s*id)?|txn(?:\\s*id)?|transaction(?:\\s*id)?|tx(?:\\s*id)?|ref(?:erence)?|trace)\\s*[:#-]?\\s*([A-Za-z0-9._/-]{4,40})",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                "(?:id|code)\\s*[:#-]\\s*([A-Za-z0-9]{6,40})",
                RegexOption.IGNORE_CASE
            )
        )

        for (pattern in labeledPatterns) {
            val candidate = pattern.find(message)?.groupValues?.getOrNull(1).orEmpty()
            if (candidate.isBlank()) continue
            val normalized = normalizeReference(candidate)
            val compact = normalized.filter { it.isLetterOrDigit() }
            if (compact.length < 4) continue
            // A labeled candidate is accepted only if it has a letter or at least 10
            // alphanumerics, so "Ref: 12345" is skipped.
            if (compact.any { it.isLetter() } || compact.length >= 10) return normalized
        }

        val fallback = Regex("\\b[A-Za-z0-9]{8,40}\\b")
            .findAll(message)
            .map { it.value }
            .firstOrNull { token ->
                token.any { c -> c.isLetter() } && token.any { c -> c.isDigit() }
            }

        return fallback?.let(::normalizeReference)
    }

    private fun normalizeReference(value: String): String {
        return value
            .trim()
            .trim('.', ',', ';', ':')
            .replace(" ", "")
            .uppercase()
    }

    /**
     * Decides which of comma and dot is the decimal mark. When both occur, the later one is
     * decimal: "1,234.56" and "1.234,56" both give 1234.56. A lone separator followed by one or
     * two digits is decimal ("12,5" gives 12.5), and one followed by three digits is a thousands
     * mark ("1.500" gives 1500). "1.234.567" gives 1234567.
     */
    private fun parseFlexibleAmount(value: String): Double? {
        var candidate = value.trim().replace(Regex("\\s+"), "")
        if (candidate.isEmpty()) return null
        candidate = candidate.replace(Regex("[^0-9,.-]"), "")
        if (candidate.isEmpty() || candidate == "-" || candidate == "." || candidate == ",") return null

        val hasComma = candidate.contains(',')
        val hasDot = candidate.contains('.')

        return when {
            hasComma && hasDot -> {
                val lastComma = candidate.lastIndexOf(',')
                val lastDot = candidate.lastIndexOf('.')
                if (lastDot > lastComma) {
                    candidate.replace(",", "").toDoubleOrNull()
                } else {
                    candidate.replace(".", "").replace(',', '.').toDoubleOrNull()
                }
            }
            hasComma -> {
                val commaCount = candidate.count { it == ',' }
                if (commaCount > 1) {
                    candidate.replace(",", "").toDoubleOrNull()
                } else {
                    val idx = candidate.lastIndexOf(',')
                    val decimals = candidate.length - idx - 1
                    if (decimals in 1..2) {
                        val left = candidate.substring(0, idx)
                        val right = candidate.substring(idx + 1)
                        "$left.$right".toDoubleOrNull()
                    } else {
                        candidate.replace(",", "").toDoubleOrNull()
                    }
                }
            }
            hasDot -> {
                val dotCount = candidate.count { it == '.' }
                if (dotCount > 1) {
                    val idx = candidate.lastIndexOf('.')
                    val decimals = candidate.length - idx - 1
                    if (decimals in 1..2) {
                        val left = candidate.substring(0, idx).replace(".", "")
                        val right = candidate.substring(idx + 1)
                        "$left.$right".toDoubleOrNull()
                    } else {
                        candidate.replace(".", "").toDoubleOrNull()
                    }
                } else {
                    val idx = candidate.lastIndexOf('.')
                    val decimals = candidate.length - idx - 1
                    if (decimals > 2) candidate.replace(".", "").toDoubleOrNull()
                    else candidate.toDoubleOrNull()
                }
            }
            else -> candidate.toDoubleOrNull()
        }
    }

    /**
     * Character.digit with radix 10 maps any Unicode decimal digit, such as Bengali or
     * Arabic-Indic, to its value, and returns -1 otherwise; the output keeps the input's length.
     */
    private fun normalizeLocalizedDigits(input: String): String {
        if (input.isEmpty()) return input
        val out = StringBuilder(input.length)
        for (ch in input) {
            val digitValue = Character.digit(ch, 10)
            when {
                digitValue in 0..9 -> out.append('0' + digitValue)
                ch == '٫' -> out.append('.')
                ch == '٬' -> out.append(',')
                else -> out.append(ch)
            }
        }
        return out.toString()
    }
}
