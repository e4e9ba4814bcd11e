package example

import com.brivotec.collector.core.SmsParser

/** Example: takes the sender and the message, and prints what both of SmsParser's calls answer. */
fun main(args: Array<String>) {
    val (sender, message) = args
    println("looksRelevant: ${SmsParser.looksRelevant(message, sender)}")
    println(SmsParser.parse(message, sender) ?: "nothing was parsed")
}
