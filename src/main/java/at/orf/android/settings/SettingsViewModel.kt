/*
 * Reads the settings from the repository on every access, without caching, and writes auto-play
 * straight through to it.
 */
package at.orf.android.settings

import androidx.lifecycle.ViewModel
import at.orf.android.settings.models.Settings
import at.orf.android.settings.repository.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {
    val settings: Settings
        get() = settingsRepository.getSetting()

    fun enableAutoPlay(enabled: Boolean) {
        settingsRepository.enableAutoPlay(enabled)
    }
}
