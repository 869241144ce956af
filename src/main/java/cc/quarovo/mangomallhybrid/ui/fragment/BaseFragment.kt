package cc.quarovo.mangomallhybrid.ui.fragment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import fragments.FragmentComponentInjector

/**
 * The Hilt entry base of the app's fragments: the fragment component comes from Hilt's
 * FragmentComponentManager, members are injected once on attach, and view models come from the
 * component's factory.
 */
abstract class BaseFragment(layoutId: Int) : Fragment(layoutId), GeneratedComponentManager<Any> {

    private val componentManager by lazy { FragmentComponentManager(this) }

    private var injected = false

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected && this is MainFragment) {
            injected = true
            (generatedComponent() as FragmentComponentInjector).injectMainFragment(this)
        }
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this) ?: super.defaultViewModelProviderFactory
}
