package at.orf.android.podcasts.repository

/**
 * MusicService holds it for podcast playback; no member is called yet.
 */
class PodcastRepository
