// Stand-in for the audience measurement SDK (de.infonline.lib), which no registry serves: only the
// members the app calls. It sends nothing; logged events are kept in memory.
package de.infonline.lib

import android.content.Context

enum class IOLSessionType { OEWA }

enum class IOLSessionPrivacySetting { LIN }

class IOLViewEvent(val category: String, val comment: String?)

class IOLSession private constructor(val type: IOLSessionType) {
    var offerIdentifier: String? = null
        private set
    val loggedEvents = mutableListOf<IOLViewEvent>()

    fun initIOLSession(context: Context, offerIdentifier: String, debug: Boolean,
                       privacySetting: IOLSessionPrivacySetting) {
        this.offerIdentifier = offerIdentifier
    }

    fun logEvent(event: IOLViewEvent) {
        loggedEvents.add(event)
    }

    companion object {
        private val sessions = mutableMapOf<IOLSessionType, IOLSession>()

        @JvmStatic
        fun getSessionForType(type: IOLSessionType) = sessions.getOrPut(type) { IOLSession(type) }
    }
}
