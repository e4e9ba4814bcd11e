/*
 * Checks SmsParser's two calls, parse and looksRelevant, against fixed messages and senders, each
 * paired with the result it should give. The amount and trxId helpers always pass the sender
 * "bKash" and keep only one field, so those tests change nothing but the message.
 */
package com.brivotec.collector.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SmsParserTest {
    /**
     * Shared by the whole-parse and relevance tests; its "1,500.00" must read as 1500.0.
     */
    private val payment = "You have received Tk 1,500.00 from 01712345678. TrxID 8N7A6D5C4B at 12/01/2024 10:30"

    /**
     * Yields null whenever parse returns null, so a failed parse shows up as a null amount.
     */
    private fun amount(message: String) = SmsParser.parse(message, "bKash")?.amount

    private fun trxId(message: String) = SmsParser.parse(message, "bKash")?.trxId

    @Test
    fun parseReadsAWholeSms() {
        assertEquals(ParsedSms("bkash", 1500.0, "8N7A6D5C4B", "bKash"), SmsParser.parse(payment, "bKash"))
    }

    @Test
    fun looksRelevantByMethodKeywordOrAmountAndReference() {
        assertTrue(SmsParser.looksRelevant(payment, "bKash"))
        // A keyword alone, with no amount, from a plain phone-number sender is enough.
        assertTrue(SmsParser.looksRelevant("Your payment is due", "01712345678"))
        assertTrue(SmsParser.looksRelevant("Tk 500 sent, ABC12345", "01712345678"))
        assertFalse(SmsParser.looksRelevant("See you at 5", "01712345678"))
    }

    @Test
    fun methodFollowsBranchOrderAndSenderDigitSuffix() {
        // Nagad is named first, yet bkash is expected, so the parser's order of checks wins over
        // word position.
        assertEquals("bkash", SmsParser.parse("Nagad and bKash Tk 100 TrxID ABC12345", "INFO")?.method)
        // The "+" and space are ignored; the digit suffix 16167 alone gives nagad.
        assertEquals("nagad", SmsParser.parse("Tk 100 TrxID ABC12345", "+880 16167")?.method)
        assertEquals("rocket", SmsParser.parse("Tk 100 TrxID ABC12345", "16216")?.method)
    }

    @Test
    fun amountPatterns() {
        // Marker before the number.
        assertEquals(250.0, amount("Tk 250 TrxID ABC12345"))
        assertEquals(1500.0, amount("You have received Tk 1500.00 from 01712345678. TrxID 8N7A6D5C4B"))
        assertEquals(2500.0, amount("Cash In Tk 2500 successful. TrxID ABC12345"))
        // Marker after the number.
        assertEquals(300.0, amount("You got 300 BDT, TrxID ABC12345"))
        // Payment verb, also when an earlier pattern gives no positive number.
        assertEquals(2500.0, amount("received 2500 from 017 TrxID ABC12345"))
        // "Tk 0" is not positive, so parse must go on to "received 75".
        assertEquals(75.0, amount("Tk 0 fee, received 75 TrxID ABC12345"))
    }

    @Test
    fun amountSeparators() {
        // One separator followed by three digits counts as grouping ("1,234" gives 1234), while
        // one followed by fewer digits is a decimal ("12,5" gives 12.5).
        val expected = mapOf(
            "1,234.50" to 1234.5, "1.234,50" to 1234.5, "12,5" to 12.5, "1,234" to 1234.0,
            "1.234" to 1234.0, "1.234.567" to 1234567.0, "1 234" to 1234.0
        )
        for ((raw, value) in expected) assertEquals(value, amount("Tk $raw TrxID ABC12345"), raw)
    }

    @Test
    fun localizedDigitsInMessageAndSender() {
        // Bengali digits in both the message and the sender come back as ASCII.
        assertEquals(ParsedSms("bkash", 1500.0, "ABC12345", "16247"), SmsParser.parse("Tk ১৫০০ received, TrxID ABC12345", "১৬২৪৭"))
        assertEquals(12.5, amount("Tk ١٢٫٥ TrxID ABC12345"))
    }

    @Test
    fun referenceRules() {
        assertEquals("AB12", trxId("Tk 100 Ref: ab12."))
        assertEquals("1234567890", trxId("Tk 100 Trx 1234567890"))
        assertEquals("AB1234", trxId("Tk 100 code: AB1234"))
        assertEquals("ABCD5678", trxId("Tk 100 ref 1234 abcd5678"))
    }

    @Test
    fun missingPartsGiveNullOrFalse() {
        assertNull(SmsParser.parse(" ", "bKash"))
        assertNull(SmsParser.parse("Tk 100 TrxID ABC12345", " "))
        assertFalse(SmsParser.looksRelevant(" ", "bKash"))
        assertFalse(SmsParser.looksRelevant("payment", " "))
        // A sender that names no method gives null, even when the amount and reference are valid.
        assertNull(SmsParser.parse("Tk 100 TrxID ABC12345", "01712345678"))
        assertNull(SmsParser.parse("TrxID ABC12345", "bKash"))
        assertNull(SmsParser.parse("Tk 0 TrxID ABC12345", "bKash"))
        assertNull(SmsParser.parse("Tk 100 received", "bKash"))
    }
}
