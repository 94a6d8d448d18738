/*
 * Link attempt states: idle, success naming the device, device limit reached, or error.
 */
package com.galvito.account.ui.phone

sealed interface LinkResult {
    object Idle : LinkResult
    data class Success(val deviceName: String) : LinkResult
    data class LimitReached(val message: String) : LinkResult
    data class Error(val message: String) : LinkResult
}
