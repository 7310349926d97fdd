// Stand-in for the consent SDK (io.didomi.sdk), which no registry serves: only the members the app
// calls. It keeps no consent and asks no server; showPreferences shows a plain dialog.
package io.didomi.sdk

import android.app.Application
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

data class DidomiInitializeParameters(
    val apiKey: String,
    val noticeId: String?,
    val languageCode: String
)

class Didomi private constructor() {
    private var parameters: DidomiInitializeParameters? = null
    private val readyCallbacks = mutableListOf<() -> Unit>()

    fun initialize(application: Application, parameters: DidomiInitializeParameters) {
        this.parameters = parameters
        readyCallbacks.toList().forEach { it() }
        readyCallbacks.clear()
    }

    fun isReady() = parameters != null

    fun onReady(callback: () -> Unit) {
        if (isReady()) callback() else readyCallbacks.add(callback)
    }

    fun setupUI(activity: FragmentActivity) {
    }

    fun showPreferences(activity: FragmentActivity?) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setTitle("Datenschutz-Einstellungen")
            .setMessage("Consent stand-in: no consent is stored.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private val instance = Didomi()

        @JvmStatic
        fun getInstance() = instance
    }
}
