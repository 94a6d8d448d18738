package com.galvito.account

import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException

/**
 * Takes this TV out of the household: removes its device registration on the server and
 * then signs out locally.
 *
 * The server-side removal runs first; if it fails, the TV stays signed in.
 */
class HouseholdExit(
    private val accounts: AccountRepository,
    private val devices: DeviceRepository,
) {
    suspend fun leave(): Result<Unit> {
        val deviceId = devices.deviceId
        val remove = devices.removeDevice(deviceId)
        val failure = remove.exceptionOrNull()
        // This is false when there is no failure, since the code lookup yields null for a null or
        // non-Functions failure.
        val alreadyGone = functionsCode(failure) == FirebaseFunctionsException.Code.NOT_FOUND
        // On any other failure the TV stays signed in and the caller gets the server's error.
        if (failure != null && !alreadyGone) return Result.failure(failure)
        // NOT_FOUND means the device is already removed on the server, so the local
        // sign-out goes ahead.
        accounts.signOut()
        return Result.success(Unit)
    }

    companion object {
        private const val OFFLINE = "Could not reach GalviTo. Check this TV's internet connection and try again."
        private const val OTHER = "Could not remove this TV from this account. Try again, or remove it under Devices on the phone."

        /** User-facing message for a failed exit, chosen from the failure's kind and code. */
        fun messageFor(failure: Throwable): String = when (functionsCode(failure)) {
            FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED ->
                "This account has removed too many devices recently, so this TV cannot leave it yet. Try again later."
            FirebaseFunctionsException.Code.UNAVAILABLE,
            FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
            -> OFFLINE
            else -> if (failure is IOException) OFFLINE else OTHER
        }

        /**
         * Returns null for null and for any exception that is not a FirebaseFunctionsException.
         */
        private fun functionsCode(failure: Throwable?): FirebaseFunctionsException.Code? =
            (failure as? FirebaseFunctionsException)?.code
    }
}
