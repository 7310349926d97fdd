/*
 * Koin module that builds one shared Retrofit RadioApi: Gson with DateTime adapters plus an OkHttp
 * client with body logging and a fixed User-Agent, aimed at a base URL built from a variant
 * suffix. Koin resolves these singletons lazily, so their declaration order does not matter.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.joda.time.DateTime
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Module for this package to be imported as one.
 */
val radioNetworkModule: Module = module {
	// Qualified by name so the get(named("radioEndpoint")) below resolves this String explicitly.
	single(named("radioEndpoint")) { provideRadioEndpoint(provideRadioVariantEndpointSuffix()) }
	single { provideRestInterface(get(named("radioEndpoint")), get(), get()) }
	single { provideHttpLogging() }
	single { provideOkHttp(get()) }
	single { provideGson() }
}

/**
 * Provides the proper endpoints.
 */
private fun provideRadioEndpoint(endpointSuffix: String) = "https://audioapi.orf.at/$endpointSuffix/api/json/4.0/"

fun provideRestInterface(
	endpoint: String,
	okHttpClient: OkHttpClient,
	gson: Gson
): RadioApi {

	// Retrofit rejects a base URL not ending in "/"; the endpoint string satisfies this.
	return Retrofit.Builder()
		.baseUrl(endpoint)
		.client(okHttpClient)
		.addConverterFactory(GsonConverterFactory.create(gson))
		.build()
		.create(RadioApi::class.java)
}

fun provideHttpLogging(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
	// BODY logs headers and full request and response bodies.
	level = HttpLoggingInterceptor.Level.BODY
}

fun provideOkHttp(loggingInterceptor: HttpLoggingInterceptor): OkHttpClient {

	// The header is added by a network interceptor, so the application-level logging interceptor
	// logs requests before this User-Agent is set.
	return OkHttpClient.Builder()
		.addNetworkInterceptor { chain ->
			val request = chain.request().newBuilder()
				.header("User-Agent", "android_bl_${provideRadioVariantEndpointSuffix()}_2.4.4")
				.build()
			chain.proceed(request)
		}
		.addInterceptor(loggingInterceptor)
		.readTimeout(60, TimeUnit.SECONDS)
		.connectTimeout(60, TimeUnit.SECONDS)
		.build()
}

fun provideGson(): Gson {
	return GsonBuilder()
		.registerTypeAdapter(DateTime::class.java, DateTimeDeserializer())
		.registerTypeAdapter(DateTime::class.java, DateTimeSerializer())
		.create()
}

private fun provideRadioVariantEndpointSuffix(): String {
	return "ooe"
}
