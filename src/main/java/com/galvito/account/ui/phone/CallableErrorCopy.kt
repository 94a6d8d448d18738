package com.galvito.account.ui.phone

import android.util.Log
import com.galvito.account.CallableFailure
import com.galvito.account.toCallableFailure
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException

/**
 * Generic user-facing copy for a classified callable failure. Only
 * [CallableFailure.DeviceLimitReached] and [CallableFailure.NotSignedIn] carry an action.
 */
fun CallableFailure.toCallableErrorMessage(): CallableErrorMessage = when (this) {
    is CallableFailure.CodeExpiredOrUsed ->
        // Same copy covers "expired" and "already used".
        CallableErrorMessage("That code has expired or was already used. Enter the code shown on the TV now.")
    is CallableFailure.DeviceLimitReached ->
        CallableErrorMessage(
            text = "This household is already using all of its devices.",
            action = CallableErrorAction.ManageDevices,
        )
    is CallableFailure.NotSignedIn -> CallableErrorMessage(
        text = "Sign in first.",
        action = CallableErrorAction.SignIn,
    )
    is CallableFailure.Unreachable -> CallableErrorMessage(
        "Could not reach GalviTo right now. Try again in a minute.",
    )
}

/**
 * Classifies [this], logs the failure's raw code together with [where] (the call site),
 * and maps it to user-facing copy.
 */
fun Throwable.toCallableErrorMessage(where: String): CallableErrorMessage {
    // Classified once, so the log line and the returned copy describe the same failure.
    val failure = toCallableFailure()
    // Logs the raw code rather than the copy because expired and already-used codes share one
    // message; passing this keeps the stack trace.
    Log.w(TAG, "$where failed: code=${failure.rawCode}", this)
    return failure.toCallableErrorMessage()
}

/**
 * Like [toCallableErrorMessage], but returns null for any throwable that is neither a
 * [FirebaseFunctionsException] nor an [IOException], so the caller can handle it otherwise.
 */
fun Throwable.toCallableErrorMessageOrNull(where: String): CallableErrorMessage? {
    // Returns before classifying, so other throwables are neither logged nor mapped here.
    if (this !is FirebaseFunctionsException && this !is IOException) return null
    return toCallableErrorMessage(where)
}

private const val TAG = "FFAccount"
