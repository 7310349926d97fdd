/*
 * Makes Episode Parcelable so it can travel in a Bundle.
 */
package at.orf.android.podcasts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A podcast episode, handed to MusicService in a Bundle; duration in ms.
 */
data class Episode(
    val title: String?,
    val podcastTitle: String?,
    val url: String?,
    val imageUrl: String?,
    val duration: Long
) : Parcelable {
    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(podcastTitle)
        parcel.writeString(url)
        parcel.writeString(imageUrl)
        parcel.writeLong(duration)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * A companion named CREATOR gives Episode the static CREATOR field that Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel) = Episode(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Episode>(size)
    }
}
