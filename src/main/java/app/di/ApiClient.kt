/*
 * Builds one shared Retrofit setup for the app's HTTP calls and hands out service implementations
 * from it. getOrCreate lazily makes an ApiClient, builds its OkHttp client through
 * configureBuilder, wraps that in a Retrofit with a lenient Gson converter and the configured base
 * URL, and stores both in companion fields. createService then reads the stored Retrofit. Every
 * request sent through this client passes through interceptors that add headers and device fields.
 */
package app.di

import app.deeplink.AppUtils
import app.deeplink.Logger
import app.deeplink.PreferenceStore
import app.notification.NotificationTopics
import cc.quarovo.mangomallhybrid.MobikulApplication
import com.google.gson.GsonBuilder
import okhttp3.FormBody
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient {
    companion object {
        /**
         * Shared companion state read by createService; it is replaced each time getOrCreate
         * builds a new client.
         */
        private var retrofit: Retrofit? = null

        /**
         * Volatile so the unlocked null check in getOrCreate sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(): ApiClient? = instance

        /**
         * Double-checked locking: the outer check skips the lock once built, and the inner check
         * stops two threads that both saw null from building twice.
         */
        fun getOrCreate(): ApiClient {
            if (getInstance() == null) {
                synchronized(ApiClient::class.java) {
                    if (getInstance() == null) {
                        val client = ApiClient()
                        // The Retrofit is stored before the instance is assigned, so it is in
                        // place by the time the volatile instance becomes visible to other
                        // threads.
                        setRetrofit(
                            Retrofit.Builder().apply {
                                client(obtainClient(client))
                                addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                                // The base URL is read only here, so a later change takes effect
                                // only after recreate.
                                baseUrl(AppConfig.getBaseUrl())
                            }.build()
                        )
                        assignInstance(client)
                    }
                }

            }
            return getInstance()!!
        }

        /**
         * Dropping the instance forces getOrCreate to build a new OkHttp client and Retrofit,
         * which pick up the current base URL and debug flag.
         */
        fun recreate(): ApiClient {
            if (getInstance() != null) {
                assignInstance(null)
            }
            return getOrCreate()
        }

        private fun setRetrofit(retrofit: Retrofit?) {
            assignRetrofit(retrofit)
        }

        private fun obtainClient(client: ApiClient): OkHttpClient {
            return client.buildClient()
        }

        private fun assignInstance(client: ApiClient?) {
            instance = client
        }

        private fun assignRetrofit(retrofit: Retrofit?) {
            this.retrofit = retrofit
        }


        private fun logMessage(message: String) {
            Logger.logLong(message)
        }
        /**
         * User-Agent replaces any existing value, while Accept and Cookie are appended; the cookie
         * is read from PreferenceStore on every request.
         */
        private fun attachHeaders(chain: Interceptor.Chain): Response {
            return chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", AppUtils.getUserAgent())
                    .addHeader("Accept", "application/json")
                    .addHeader("Cookie", PreferenceStore.obtain().getCookieId())
                    .build()
            )
        }

        // Adds device_type and device_version to the query (GET) or to a form body (other methods)
        private fun addDeviceParams(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // The device type is recomputed and written to AppConfig on every request, following
            // whether NotificationTopics reports support at that moment.
            AppConfig.setDeviceType(if (NotificationTopics.isSupported(MobikulApplication.mApplication)) "H" else "A")
            // Example: GET /items?id=5 becomes /items?id=5&device_type=A&device_version=8 when
            // support is not reported.
            val newRequest = if (original.method == "GET") {
                val newUrl = original.url.newBuilder()
                    .addQueryParameter("device_type", AppConfig.getDeviceType())
                    .addQueryParameter("device_version", "8")
                    .build()
                original.newBuilder().url(newUrl).build()
            } else {
                // Any method other than GET is sent as POST with a new form body: device fields
                // first, then the fields of an existing FormBody in order; a body of another type
                // adds no fields.
                val newRequest = original.newBuilder()
                val builder = FormBody.Builder()
                builder.add("device_type", AppConfig.getDeviceType())
                builder.add("device_version", "8")
                val body = original.body
                if (body is FormBody) {
                    for (i in 0 until body.size) {
                        builder.add(
                            body.name(i),
                            body.value(i)
                        )
                    }
                }
                newRequest.post(builder.build()).build()
            }
            return chain.proceed(newRequest)
        }
    }

    fun <T> createService(service: Class<T>): T? {
        return retrofit?.create(service)
    }

    fun configureBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        builder.apply {
            retryOnConnectionFailure(true)
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(20, TimeUnit.SECONDS)
            writeTimeout(20, TimeUnit.SECONDS)
            // Logging is added first, so it records the request before the header and device
            // interceptors below change it.
            if (AppConfig.isDebug()) {
                val loggingInterceptor = HttpLoggingInterceptor {
                        message ->  logMessage(message)
                }
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
                addInterceptor(loggingInterceptor)
            }
            addInterceptor {
                attachHeaders(it)
            }
            addInterceptor {
                    addDeviceParams(it)
            }
        }
        return builder
    }

    private fun buildClient(): OkHttpClient {
        val builder = configureBuilder(OkHttpClient.Builder())
        Logger.error("   ==========getCookieId============>  " + "***")
        return builder.build()
    }
}
