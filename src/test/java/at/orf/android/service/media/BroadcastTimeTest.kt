/*
 * Checks the time lookups on a Broadcast built from plain values. Items, streams and the broadcast
 * itself each cover a range that includes its start and excludes its end. filterItems drops the
 * untimed item and leaves first before second. getFirstMarkIn picks the earliest "in" mark
 * whatever its list position.
 */
package at.orf.android.service.media

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Mark
import at.orf.android.ondemand.model.Stream
import at.orf.android.player.getBroadcastByTime
import at.orf.android.service.media.extensions.filterItems
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.service.media.extensions.getFirstMarkIn
import at.orf.android.service.media.extensions.getStream
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BroadcastTimeTest {
    /**
     * Minutes after the epoch in UTC, so at(10) is 600000 ms and every fixture shares one zone.
     */
    private fun at(minute: Int) = DateTime(minute * 60_000L, DateTimeZone.UTC)

    private val first = BroadcastItem(1, "First", null, null, at(0), at(10))
    private val second = BroadcastItem(2, "Second", null, null, at(10), at(20))
    /**
     * Items are listed out of order with an untimed one between them, and the "in" marks are out
     * of order (7 before 3). The assertions therefore test filtering, ordering and choosing the
     * minimum rather than list position.
     */
    private val broadcast = Broadcast(
        "Morning", startISO = at(0), endISO = at(20),
        streams = listOf(Stream("s1", at(0), at(10)), Stream("s2", at(10), at(20))),
        marks = listOf(Mark("out", at(1)), Mark("in", at(7)), Mark("in", at(3))),
        broadcastItems = listOf(second, BroadcastItem(3, "Untimed", null), first)
    )

    @Test
    fun lookUpsIncludeTheStartAndExcludeTheEnd() {
        // The effect is read back through broadcast.items, not from a return value.
        broadcast.filterItems()
        assertEquals(listOf(first, second), broadcast.items)
        assertEquals(first, broadcast.getBroadcastItemByTime(at(0)))
        // at(10) is both the end of first and the start of second, and it must resolve to second.
        assertEquals(second, broadcast.getBroadcastItemByTime(at(10)))
        assertNull(broadcast.getBroadcastItemByTime(at(20)))
        assertNull(broadcast.getBroadcastItemByTime(null))
        assertEquals("s2", broadcast.getStream(at(10))?.loopStreamId)
        assertNull(broadcast.getStream(at(-1)))
        assertEquals(broadcast, getBroadcastByTime(listOf(broadcast), at(19)))
        // at(20) is the broadcast's endISO, so it falls outside the broadcast just as it does for
        // items.
        assertNull(getBroadcastByTime(listOf(broadcast), at(20)))
    }

    @Test
    fun firstMarkInIsTheEarliestInMark() {
        assertEquals(at(3), broadcast.getFirstMarkIn()?.timestampISO)
        // A broadcast built with no marks yields null instead of failing.
        assertNull(Broadcast("Podcast", 1000).getFirstMarkIn())
    }
}
