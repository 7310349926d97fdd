/*
 * Thin pass-through to RadioApi; callers get the raw Retrofit Response and must check isSuccessful
 * themselves.
 */
package at.orf.android.player.repository

import at.orf.android.api.RadioApi

class PlayerRepository(private val radioApi: RadioApi) {
    suspend fun getLive() = radioApi.getLive()

    suspend fun getBroadcastDetails(programKey: String?, broadcastDay: Int) =
        radioApi.getBroadcastDetails(programKey, broadcastDay)
}
