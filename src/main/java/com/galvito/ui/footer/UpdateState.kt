/*
 * Seven fixed update states; because the interface is sealed, a when that covers all seven needs
 * no else branch.
 */
package com.galvito.ui.footer

sealed interface UpdateState {
    object Idle : UpdateState
    object Checking : UpdateState
    object Available : UpdateState
    object UpToDate : UpdateState
    object Unavailable : UpdateState
    object Downloaded : UpdateState
    object InProgress : UpdateState
}
