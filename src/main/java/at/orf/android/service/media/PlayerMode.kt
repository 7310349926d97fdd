/*
 * Names the three ways the player can run: live, on demand and podcast.
 */
package at.orf.android.service.media

enum class PlayerMode {
    LIVE, ON_DEMAND, PODCAST
}
