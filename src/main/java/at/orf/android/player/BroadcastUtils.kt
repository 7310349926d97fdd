package at.orf.android.player

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.service.media.extensions.isBetween
import org.joda.time.DateTime

/**
 * The broadcast on air at the given time.
 */
fun getBroadcastByTime(broadcasts: List<Broadcast>, time: DateTime): Broadcast? =
    broadcasts.firstOrNull { isBetween(time, it.startISO, it.endISO) }

/**
 * Every item of the live programme, so that an item running across two broadcasts is found.
 */
fun getLiveBroadcastItems(broadcasts: List<Broadcast>): List<BroadcastItem> =
    broadcasts.flatMap { it.items.orEmpty() }
