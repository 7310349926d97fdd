/*
 * Builds the Retrofit PushApi client on the push base URL, using the OkHttpClient and Gson
 * resolved from the container. The endpoint and the application name are both Strings, so they are
 * registered under named qualifiers and must be requested with the same qualifier.
 */
package at.orf.android.di

import at.orf.android.api.PushApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val pushNetworkModule = module {
    single(named("pushApplicationName")) { providePushApplicationName() }
    single(named("pushEndpoint")) { provideEndpoint() }
    single { providePushRestInterface(get(named("pushEndpoint")), get(), get()) }
}

fun providePushRestInterface(endpoint: String, okHttpClient: OkHttpClient, gson: Gson): PushApi {
    return Retrofit.Builder()
            .baseUrl(endpoint)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PushApi::class.java)
}

internal fun provideEndpoint() = "https://appfeeds.example/Push.WebApi/"
internal fun providePushApplicationName() = "ooe.example"
