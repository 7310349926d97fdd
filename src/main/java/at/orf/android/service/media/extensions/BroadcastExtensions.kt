package at.orf.android.service.media.extensions

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Mark
import at.orf.android.ondemand.model.Stream
import org.joda.time.DateTime

/**
 * Whether time lies in [start, end): an item ends where the next one starts.
 */
internal fun isBetween(time: DateTime?, start: DateTime?, end: DateTime?) =
    time != null && start != null && end != null && !time.isBefore(start) && time.isBefore(end)

/**
 * Keeps only the items that can be placed in time, in the order they play.
 */
fun Broadcast.filterItems() {
    setItems(items?.filter { it.startISO != null && it.endISO != null }?.sortedBy { it.startISO })
}

fun Broadcast.getBroadcastItemByTime(time: DateTime?): BroadcastItem? =
    items?.firstOrNull { isBetween(time, it.startISO, it.endISO) }

fun Broadcast.getFirstMarkIn(): Mark? =
    marks?.filter { it.type == "in" && it.timestampISO != null }?.minByOrNull { it.timestampISO!! }

fun Broadcast.getItemById(id: Int): BroadcastItem? = items?.firstOrNull { it.id == id }

fun Broadcast.getStream(time: DateTime): Stream? =
    streams?.firstOrNull { isBetween(time, it.startISO, it.endISO) }
