package at.orf.android.oe3.oewa

import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

/**
 * Sends one measurement hit a screen, and remembers the path last tracked, so that the next screen
 * knows where it was opened from.
 */
class OewaTracker {
    private var previousPath = ""

    fun trackCategory(oewaPath: OewaPath) {
        IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(IOLViewEvent(oewaPath.category, oewaPath.action))
        previousPath = oewaPath.path
    }

    fun getPreviousPath(): String = previousPath
}
