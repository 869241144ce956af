package fragments

import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment

/** Members injection of MainFragment, implemented by the fragment component. */
interface FragmentComponentInjector {
    fun injectMainFragment(fragment: MainFragment)
}

object MainFragmentInjector {
    @JvmStatic
    fun injectDatabase(fragment: MainFragment, database: AppDataBase) {
        fragment.dataBase = database
    }
}
