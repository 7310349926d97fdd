/*
 * Retrofit endpoint that fetches the latest push messages for one application name.
 */
package at.orf.android.api

import at.orf.android.push.models.PushMessage
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface PushApi {
    /**
     * The name fills the path, for example api/push/{name}.
     */
    @GET("api/push/{applicationName}")
    suspend fun getLastPushMessages(@Path("applicationName") applicationName: String): Response<List<PushMessage>>
}
