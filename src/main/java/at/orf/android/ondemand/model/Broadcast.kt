package at.orf.android.ondemand.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * A broadcast of the radio API with its streams, items and marks.
 */
data class Broadcast(
    val title: String?,
    val subtitle: String? = null,
    val moderator: String? = null,
    val moderatorImageUrl: String? = null,
    val programKey: String? = null,
    val broadcastDay: Int = 0,
    val startISO: DateTime? = null,
    val endISO: DateTime? = null,
    val streams: List<Stream>? = null,
    val marks: List<Mark>? = null,
    @SerializedName("items") private var broadcastItems: List<BroadcastItem>? = null
) {
    /**
     * A podcast episode as a broadcast on time base 0: its timestamps are play positions in ms.
     */
    constructor(title: String, duration: Long) : this(
        title = title,
        startISO = DateTime(0),
        endISO = DateTime(duration),
        streams = listOf(Stream(null, DateTime(0), DateTime(duration)))
    )

    val items: List<BroadcastItem>?
        get() = broadcastItems

    fun setItems(items: List<BroadcastItem>?) {
        broadcastItems = items
    }
}

/**
 * A song or segment of a broadcast.
 */
data class BroadcastItem(
    val id: Int = 0,
    val title: String?,
    val interpreter: String?,
    val imageUrl: String? = null,
    val startISO: DateTime? = null,
    val endISO: DateTime? = null
) {
    constructor(title: String?, interpreter: String?, imageUrl: String?) :
            this(0, title, interpreter, imageUrl)
}

/**
 * One loop stream of a broadcast; loopStreamId names it in the on-demand URL.
 */
data class Stream(val loopStreamId: String?, val startISO: DateTime?, val endISO: DateTime?)

/**
 * A mark in a broadcast; type "in" marks where the broadcast's content starts.
 */
data class Mark(val type: String?, val timestampISO: DateTime?)
