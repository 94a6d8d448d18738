/*
 * The two forms a sign-in screen can show: signing in or creating an account.
 */
package com.galvito.account.ui.phone

sealed interface SignInMode {
    object SignIn : SignInMode
    object CreateAccount : SignInMode
}
