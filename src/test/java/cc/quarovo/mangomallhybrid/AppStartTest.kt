/*
 * Starts MainActivity as the launcher would. It checks that its MainFragment holds the database
 * instance from the app's generated component and that the fragment's WebView loaded
 * AppConfig.homeUrl. The assertions run only after the server has seen both the checkService and
 * the topicConfig request, so startup must still make both calls.
 */
package cc.quarovo.mangomallhybrid

import android.content.Intent
import app.di.AppComponent
import app.di.AppConfig
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = ShopTest.reset()

    @Test
    fun launcherStartsMainActivityWithTheShopPage() {
        val app = RuntimeEnvironment.getApplication() as MobikulApplication
        val component = app.generatedComponent() as AppComponent
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment

        ShopTest.await { ShopTest.requests("/hybrid/checkService").isNotEmpty() && ShopTest.requests("/hybrid/topicConfig").isNotEmpty() }
        // assertSame rather than assertEquals: the fragment must hold the component's own database
        // object, not a second one.
        assertSame(component.appDatabase(), fragment.dataBase)
        val webView = fragment.requireView().findViewById<android.webkit.WebView>(R.id.web_view)
        assertEquals(AppConfig.homeUrl, shadowOf(webView).lastLoadedUrl)
    }
}
