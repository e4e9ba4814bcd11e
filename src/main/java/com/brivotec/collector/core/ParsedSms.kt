package com.brivotec.collector.core

/**
 * One SMS as SmsParser.parse reads it.
 */
data class ParsedSms(val method: String, val amount: Double, val trxId: String, val sender: String)
