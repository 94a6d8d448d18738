/*
 * Returns the activity's own ViewModelStore on each call, so view models are kept in that store.
 */
package com.galvito.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class PlayerActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
