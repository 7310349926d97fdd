package at.orf.android.di

import android.app.Application
import android.content.ComponentName
import android.content.SharedPreferences
import android.preference.PreferenceManager
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Each single is created once per Koin context, on its first get().
 */
val appModule = module {
    single { provideMediaSessionConnection(androidApplication()) }
    single { providePreferences(androidApplication()) }
    single { provideOewaTracker() }
}

/**
 * The ComponentName targets MusicService, so the connection talks to that service's media session.
 */
fun provideMediaSessionConnection(app: Application) =
        MediaSessionConnection(app, ComponentName(app, MusicService::class.java))

fun providePreferences(app: Application): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

fun provideOewaTracker() = OewaTracker()
