/*
 * A process-wide singleton, returned by obtain, over two private SharedPreferences files.
 * "configurationPreference" holds the cookie id and register topic, and "customerPreference" holds
 * the customer id, session id, login flag and quote id. initialize must run before any other
 * method, or the lateinit fields throw. Each file keeps one reused editor. Setters that call apply
 * write asynchronously, while saveRegisterTopic and saveSessionId commit synchronously and return
 * whether the write succeeded.
 */
package app.deeplink

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class PreferenceStore {

    private lateinit var mConfigShared: SharedPreferences
    lateinit var mConfigSharedEditor: SharedPreferences.Editor

    lateinit var mCustomerDataShared: SharedPreferences
    private lateinit var mCustomerDataSharedEditor: SharedPreferences.Editor


    /**
     * The editors are created here but committed later by the setters, hence the lint suppression.
     */
    @SuppressLint("CommitPrefEdits")
    fun initialize(context: Context) {
        mConfigShared = context
                .applicationContext
                .getSharedPreferences("configurationPreference", Context.MODE_PRIVATE)
        mConfigSharedEditor = mConfigShared.edit()

        mCustomerDataShared = context
                .applicationContext
                .getSharedPreferences("customerPreference", Context.MODE_PRIVATE)
        mCustomerDataSharedEditor = mCustomerDataShared.edit()

    }

    fun clearCustomerData() {
        // Only the customer file is wiped, and config keys survive. commit blocks until the data
        // is written.
        mCustomerDataSharedEditor.clear().commit()
    }

    fun getCookieId(): String {
        // Missing keys come back as "", and orEmpty also turns a stored null into "".
        return mConfigShared.getString("cookieId", "").orEmpty()
    }

    fun getCustomerId(): String {
        return mCustomerDataShared.getString("customerId", "").orEmpty()
    }

    fun getRegisterTopic(): String {
        return mConfigShared.getString("register_topic", "").orEmpty()
    }

    fun getSessionId(): String {
        return mCustomerDataShared.getString("sessionId", "").orEmpty()
    }

    fun setCookieId(cookieId: String) {
        mConfigSharedEditor.putString("cookieId", cookieId).apply()
    }

    fun setCustomerId(customerId: String) {
        mCustomerDataSharedEditor.putString("customerId", customerId).apply()
    }

    fun setLogin(isLogin: Boolean) {
        mCustomerDataSharedEditor.putBoolean("isLogin", isLogin).apply()
    }

    fun setQuoteId(quoteId: String) {
        mCustomerDataSharedEditor.putString("quoteId", quoteId).apply()
    }

    fun saveRegisterTopic(json: String) = mConfigSharedEditor.putString("register_topic", json).commit()

    fun saveSessionId(sessionId: String) = mCustomerDataSharedEditor.putString("sessionId", sessionId).commit()


    companion object {

        // Double-checked locking lets the lock be taken only while no instance exists yet. The
        // volatile instance lets other threads see a fully built object. local holds a non-null
        // value on both paths by the return.
        fun obtain(): PreferenceStore {
            var local = instance
            if (local == null) {
                synchronized(PreferenceStore::class.java) {
                    local = instance
                    if (local == null) {
                        local = PreferenceStore()
                        instance = local
                    }
                }
            }

            return local!!
        }

        @Volatile
        private var instance: PreferenceStore? = null
    }
}
