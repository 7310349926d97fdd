/*
 * Retrofit endpoints for the live programme and for the details of one broadcast.
 */
package at.orf.android.api

import at.orf.android.ondemand.model.Broadcast
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface RadioApi {
    @GET("live")
    suspend fun getLive(): Response<List<Broadcast>>

    /**
     * Both path parts are required; the broadcast day is sent as a plain integer.
     */
    @GET("broadcast/{programKey}/{broadcastDay}")
    suspend fun getBroadcastDetails(
        @Path("programKey") programKey: String?,
        @Path("broadcastDay") broadcastDay: Int
    ): Response<Broadcast>
}
