package com.galvito.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Default factory for `viewModels()`: the activity's own default ViewModel provider factory.
class PlayerActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    /**
     * The factory is read when this is invoked, not when this object is built.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
