// Stand-in for androidx.credentials' failures (see CredentialManager.kt).
package androidx.credentials.exceptions

/** No credential came back; [type] says why. */
abstract class GetCredentialException(
    val type: String,
    val errorMessage: CharSequence?,
) : Exception(errorMessage?.toString())

/** The user closed the picker. */
class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException(
        "android.credentials.GetCredentialException.TYPE_USER_CANCELED",
        errorMessage,
    )

/** The device holds no credential that the request takes. */
class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException(
        "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
        errorMessage,
    )
