/*
 * Injects only the two activity types it checks for. Any other subclass still gets the component
 * and Hilt's view model factory, but no members.
 */
package cc.quarovo.mangomallhybrid.ui.activity

import activities.ActivityInjector
import activities.MainActivityInjector
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The Hilt entry base of the app's activities: the activity component comes from Hilt's
 * ActivityComponentManager, members are injected before onCreate, and view models come from the
 * component's factory.
 */
abstract class BaseActivity : AppCompatActivity(), GeneratedComponentManager<Any> {

    /**
     * Built on first use, once the activity exists.
     */
    private val componentManager by lazy { ActivityComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /**
     * Injection happens before super.onCreate, so injected fields are set before any fragment the
     * activity restores can use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        when (this) {
            is MainActivity -> (generatedComponent() as MainActivityInjector).injectMainActivity(this)
            is BarcodeScanXActivity -> (generatedComponent() as ActivityInjector).injectBarcodeScanXActivity(this)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Falls back to the default factory when Hilt supplies none.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this) ?: super.defaultViewModelProviderFactory
}
