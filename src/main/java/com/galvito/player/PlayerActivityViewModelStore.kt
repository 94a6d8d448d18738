package com.galvito.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

/**
 * Returns the activity's own store, so the view model survives configuration changes.
 */
class PlayerActivityViewModelStore(private val activity: ComponentActivity) : Lambda<ViewModelStore>(0), () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
