package at.orf.android.models

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import java.io.Serializable

/**
 * What is playing now, as MusicService sends it in a session event: the item's title and
 * interpreter with the broadcast as subtitle, or the broadcast itself when no item plays.
 */
data class CurrentSong(
    val title: String?,
    val interpreter: String?,
    val subtitle: String?,
    val broadcastTitle: String?,
    val itemImageUrl: String?,
    val moderatorImageUrl: String?,
    val forced: Boolean
) : Serializable {
    constructor(broadcast: Broadcast?, item: BroadcastItem?, forced: Boolean) : this(
        item?.title ?: broadcast?.title,
        item?.interpreter ?: broadcast?.moderator,
        if (item != null) broadcast?.title else broadcast?.subtitle,
        broadcast?.title,
        item?.imageUrl,
        broadcast?.moderatorImageUrl,
        forced
    )
}
