/*
 * Stores Settings as one Gson JSON string in SharedPreferences under a single key.
 */
package at.orf.android.settings.repository

import android.content.SharedPreferences
import at.orf.android.settings.models.Settings
import com.google.gson.Gson

class SettingsRepository(internal var gson : Gson, internal var sharedPreferences: SharedPreferences) {

    fun getSetting(): Settings {
            val savedSettings = sharedPreferences.getString("my_settings_autoplay", "")
            val settingsModel =gson.fromJson(savedSettings, Settings::class.java)
            // A default Settings is returned when nothing parses to an object.
            return settingsModel ?: Settings()
    }

    fun enableAutoPlay(enabled : Boolean){
        // Read-modify-write, so fields other than isAutoPlay keep their stored values.
        val settings = getSetting()
        settings.isAutoPlay = enabled
        saveSettings(settings)
    }


    private fun saveSettings(settings: Settings) {
        // commit writes synchronously on the calling thread.
        sharedPreferences.edit().putString("my_settings_autoplay", gson.toJson(settings)).commit()
    }
}
