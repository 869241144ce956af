/*
 * Factory functions that assemble OkHttp clients, Retrofit instances and the API services built
 * from them. A caller builds a client, passes it to one of the Retrofit builders, then passes that
 * Retrofit to a service factory.
 */
package app.di

import app.api.CheckService
import app.api.ScannerService
import app.api.UserServices
import app.deeplink.Logger
import com.google.gson.GsonBuilder
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {

    fun buildRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(AppConfig.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()
    }

    /**
     * Gives a bare client with ApiClient's retry and timeouts and optional body logging, but
     * without the header and device-field interceptors.
     */
    fun createOkHttpClient() = OkHttpClient.Builder().apply {
        retryOnConnectionFailure(true)
        connectTimeout(20, TimeUnit.SECONDS)
        readTimeout(20, TimeUnit.SECONDS)
        writeTimeout(20, TimeUnit.SECONDS)
        if (AppConfig.isDebug()) {
            val loggingInterceptor = HttpLoggingInterceptor { message -> logMessage(message) }
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            addInterceptor(loggingInterceptor)
        }
    }.build()

    /**
     * Uses the same lenient Gson converter and base URL as buildRetrofit, so both return
     * equivalent setups.
     */
    fun buildLenientRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(AppConfig.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()
    }

    private fun logMessage(message: String) {
        Logger.logLong(message)
    }

    fun createUserServices(retrofit: Retrofit) = retrofit.create(UserServices::class.java)

    fun createBaseClient(): OkHttpClient? {
        // Calling getOrCreate may build the shared ApiClient and its Retrofit as a side effect;
        // the returned client is a separate one with ApiClient's timeouts and interceptors.
        return ApiClient.getOrCreate().configureBuilder(OkHttpClient.Builder()).build()
    }

    fun createScannerService(retrofit: Retrofit) = retrofit.create(ScannerService::class.java)
    fun createCheckService(retrofit: Retrofit) = retrofit.create(CheckService::class.java)
}
