/*
 * Each factory asks its Provider for a repository on every create call, so a view model gets
 * whatever instance the provider hands out at that moment. The SavedStateHandle is not passed on.
 * The builder objects expose static create functions that wrap the factory constructors for Java
 * callers.
 */
package viewmodels

import androidx.hilt.lifecycle.ViewModelAssistedFactory
import androidx.lifecycle.SavedStateHandle
import app.repository.CheckRepository
import app.repository.ScanRepository
import app.repository.UserRepository
import cc.quarovo.mangomallhybrid.viewmodel.BarcodeScanViewModel
import cc.quarovo.mangomallhybrid.viewmodel.MainViewModel
import cc.quarovo.mangomallhybrid.viewmodel.UpgradeViewModel
import javax.inject.Provider

/*
 * The assisted factories of the component's view model map: each builds its view model from the
 * repository its provider gives.
 */

class BarcodeScanViewModelFactory(private val scanRepository: Provider<ScanRepository>) :
    ViewModelAssistedFactory<BarcodeScanViewModel> {
    /**
     * Calls get on each create, not once when the factory is built.
     */
    override fun create(handle: SavedStateHandle) = BarcodeScanViewModel(scanRepository.get())
}

class MainViewModelFactory(private val userRepository: Provider<UserRepository>) :
    ViewModelAssistedFactory<MainViewModel> {
    override fun create(handle: SavedStateHandle) = MainViewModel(userRepository.get())
}

class UpgradeViewModelFactory(private val checkRepository: Provider<CheckRepository>) :
    ViewModelAssistedFactory<UpgradeViewModel> {
    override fun create(handle: SavedStateHandle) = UpgradeViewModel(checkRepository.get())
}

/**
 * JvmStatic makes create callable as a static method of the class.
 */
object BarcodeScanViewModelFactoryBuilder {
    @JvmStatic
    fun create(scanRepository: Provider<ScanRepository>) = BarcodeScanViewModelFactory(scanRepository)
}

object MainViewModelFactoryBuilder {
    @JvmStatic
    fun create(userRepository: Provider<UserRepository>) = MainViewModelFactory(userRepository)
}

object UpgradeViewModelFactoryBuilder {
    @JvmStatic
    fun create(checkRepository: Provider<CheckRepository>) = UpgradeViewModelFactory(checkRepository)
}
