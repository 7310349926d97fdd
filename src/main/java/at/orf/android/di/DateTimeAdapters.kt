/*
 * Gson adapters that read Joda DateTime from JSON strings and write it back as the same ISO form.
 */
package at.orf.android.di

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import java.lang.reflect.Type

/**
 * Reads ISO-8601 strings such as "2026-01-31T10:15:00+01:00" into DateTime.
 */
class DateTimeDeserializer : JsonDeserializer<DateTime> {
    /**
     * An empty string gives null instead of letting DateTime.parse throw.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): DateTime? =
        json.asString.takeIf { it.isNotEmpty() }?.let { DateTime.parse(it) }
}

class DateTimeSerializer : JsonSerializer<DateTime> {
    /**
     * toString gives ISO-8601, so the deserializer above can read the value back.
     */
    override fun serialize(src: DateTime, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(src.toString())
}
