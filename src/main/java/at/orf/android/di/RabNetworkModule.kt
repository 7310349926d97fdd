/*
 * Derives the radio backend URLs from one variant suffix and builds the Retrofit RabApi client on
 * them. With suffix ooe, the API base ends in api/v3/ooe/, and the story web view URL appends
 * Frontpage to it, giving ooe/Frontpage. This one-argument provideEndpoint overloads the
 * zero-argument one used for push.
 */
package at.orf.android.di

import at.orf.android.api.RabApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val rabNetworkModule = module {
    single(named("rabEndpointSuffix")) { provideVariantEndpointSuffix() }
    single(named("rabEndpoint")) { provideEndpoint(get<String>(named("rabEndpointSuffix"))) }
    single(named("storyWebViewEndpoint")) { storyWebViewEndpoint(get(named("rabEndpointSuffix"))) }
    single { provideStoriesRestInterface(get(named("rabEndpoint")), get(), get()) }
}

fun provideStoriesRestInterface(endpoint: String, okHttpClient: OkHttpClient, gson: Gson): RabApi {
    return Retrofit.Builder()
            .baseUrl(endpoint)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(RabApi::class.java)
}

internal fun provideVariantEndpointSuffix() = "ooe"
/**
 * Keeps the trailing slash, which Retrofit requires of a base URL.
 */
internal fun provideEndpoint(endpointSuffix: String) = "https://appfeeds.example/RadioAppBackend/api/v3/$endpointSuffix/"
internal fun storyWebViewEndpoint(endpointSuffix: String) = "${provideEndpoint(endpointSuffix)}Frontpage"
