/*
 * Builds the path string that OewaTracker logs for each screen. The Builder collects a category
 * and an optional action, and Categories and Actions supply the fixed names. path joins the two
 * with a slash.
 */
package at.orf.android.oe3.oewa

/**
 * A measurement path such as "settings" or "traffic/toggleview": a category, then maybe an action.
 */
class OewaPath private constructor(val category: String, val action: String?) {

    /**
     * Example: category "traffic" with action "toggleview" gives "traffic/toggleview"; with no
     * action the path is just "traffic".
     */
    val path: String
        get() = if (action == null) category else "$category/$action"

    override fun toString() = path

    class Builder {
        /**
         * If category is never called, build gives an empty category, so the path is "".
         */
        private var category = ""
        private var action: String? = null

        fun category(category: String) = apply { this.category = category }

        fun action(action: String) = apply { this.action = action }

        fun build() = OewaPath(category, action)
    }

    object Categories {
        fun player() = "player"
        fun onDemand() = "sevendays"
        fun settings() = "settings"
        fun songDetails() = "songdetails"
        fun news() = "news"
        fun search() = "search"
        fun about() = "about"
        fun messageToOE3() = "message"
        fun favorites() = "favorites"
        fun today() = "today"
        fun alarm() = "alarm"
        fun traffic() = "traffic"
        fun more() = "more"
        fun podcasts() = "podcasts"
        /**
         * This category already contains a slash, so without an action its path is
         * "podcasts/episodes".
         */
        fun podcastEpisodes() = "podcasts/episodes"
        fun pushMessages() = "pushmessages"
        fun sleepTimer() = "sleeptimer"
        fun studio() = "studio"
    }

    object Actions {
        fun toggleView() = "toggleview"
    }
}
