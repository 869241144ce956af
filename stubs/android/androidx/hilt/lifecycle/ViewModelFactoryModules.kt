package androidx.hilt.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.savedstate.SavedStateRegistryOwner
import javax.inject.Provider

/*
 * Stand-in for androidx.hilt's alpha lifecycle module (hilt-lifecycle-viewmodel 1.0.0-alpha is not
 * served): the default view model factory of a Hilt activity or fragment. A view model whose class
 * name is a key of the map is built by its assisted factory, any other by the default factory.
 */

interface ViewModelAssistedFactory<T : ViewModel> {
    fun create(handle: SavedStateHandle): T
}

class HiltViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle?,
    private val delegate: ViewModelProvider.Factory,
    private val viewModelFactories: Map<String, Provider<ViewModelAssistedFactory<out ViewModel>>>
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        if (viewModelFactories.containsKey(modelClass.name)) super.create(modelClass, extras)
        else delegate.create(modelClass, extras)

    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
        modelClass.cast(viewModelFactories.getValue(modelClass.name).get().create(handle))!!
}

object ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory {
    @JvmStatic
    fun provideFactory(
        activity: Activity,
        application: Application,
        viewModelFactories: Map<String, Provider<ViewModelAssistedFactory<out ViewModel>>>
    ): ViewModelProvider.Factory {
        val owner = activity as ComponentActivity
        val defaultArgs = activity.intent?.extras
        return HiltViewModelFactory(owner, defaultArgs, SavedStateViewModelFactory(application, owner, defaultArgs), viewModelFactories)
    }
}

object ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory {
    @JvmStatic
    fun provideFactory(
        fragment: Fragment,
        application: Application,
        viewModelFactories: Map<String, Provider<ViewModelAssistedFactory<out ViewModel>>>
    ): ViewModelProvider.Factory = HiltViewModelFactory(
        fragment, fragment.arguments, SavedStateViewModelFactory(application, fragment, fragment.arguments), viewModelFactories
    )
}
