/*
 * Outcome of an SMS upload: success, or a failure with status code and message, split by whether
 * it can be retried.
 */
package com.brivotec.collector.core

sealed interface SmsUploadResult {
    data object Success : SmsUploadResult
    data class RetryableFailure(val statusCode: Int, val message: String) : SmsUploadResult
    data class PermanentFailure(val statusCode: Int, val message: String) : SmsUploadResult
}
