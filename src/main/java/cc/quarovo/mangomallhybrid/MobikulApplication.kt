/*
 * Runs process-wide setup at startup: it stores the application in a static field, turns on
 * Facebook app-event logging, initializes the preference store and enables AppConfig.
 */
package cc.quarovo.mangomallhybrid

import android.app.Application

import app.deeplink.PreferenceStore

import app.di.BaseApplication

import cc.quarovo.mangomall.wxapi.WxLogin

import app.di.AppConfig

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior

class MobikulApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        mApplication = this;

        FacebookSdk.setAutoLogAppEventsEnabled(true);

        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        PreferenceStore.obtain().initialize(applicationContext)
        AppConfig.setEnabled(true)
    }

    companion object {

        /**
         * Assigned in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mApplication: Application
        var wxPayCode: Int = 1
        val wxLogin = WxLogin()

    }

}
