/*
 * Retrofit endpoint that fetches the app config, which ConfigRepository stores.
 */
package at.orf.android.api

import at.orf.android.models.Config
import retrofit2.Response
import retrofit2.http.GET

interface RabApi {
    @GET("config")
    suspend fun getConfig(): Response<Config>
}
