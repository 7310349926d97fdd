package at.orf.android.player.repository

import android.content.Context
import at.orf.android.R
import at.orf.android.api.RabApi
import at.orf.android.models.Config

/**
 * Keeps the config fetched at start; each URL falls back to its string resource while no config,
 * or no such field, was loaded.
 */
class ConfigRepository(private val rabApi: RabApi) {
    @Volatile
    private var config: Config? = null

    suspend fun loadConfig() {
        val response = rabApi.getConfig()
        if (response.isSuccessful) {
            config = response.body()
        }
    }

    fun getLiveUrl(context: Context): String =
        config?.audioStreamServer ?: context.getString(R.string.live_url)

    fun getShoutcastLiveUrl(context: Context): String =
        config?.shoutcastAudioStreamServer ?: context.getString(R.string.shoutcast_live_url)

    fun getOnDemandPreUrl(context: Context): String =
        config?.onDemandAudioStreamServer ?: context.getString(R.string.on_demand_stream_url_pre)
}
