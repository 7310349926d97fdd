/*
 * Declares the app-wide Koin definitions. The media session connection bound to MusicService, the
 * default shared preferences, the OEWA tracker and the four repositories are singletons, alongside
 * three view models. Constructor arguments are filled by get(), which Koin resolves by type from
 * this and the other started modules.
 */
package at.orf.android.di

import android.app.Application
import android.content.ComponentName
import android.content.SharedPreferences
import android.preference.PreferenceManager
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.settings.SettingsViewModel
import at.orf.android.settings.repository.SettingsRepository
import at.orf.android.sleeptimer.SleepTimerViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    single { provideMediaSessionConnection(androidApplication()) }
    single { providePreferences(androidApplication()) }
    single { provideOewaTracker() }
    single { ConfigRepository(get()) }
    single { PlayerRepository(get()) }
    single { PodcastRepository() }
    // Both arguments are resolved by type, so each needs a matching definition in the started
    // modules, or resolution fails when the repository is first created.
    single { SettingsRepository(get(), get()) }
    viewModel { PlayerViewModel(get()) }
    viewModel { SettingsViewModel(get()) }
    viewModel { SleepTimerViewModel(get()) }
}

/**
 * The ComponentName names MusicService in this app's package as the media service to connect to.
 */
fun provideMediaSessionConnection(app: Application) =
        MediaSessionConnection(app, ComponentName(app, MusicService::class.java))

fun providePreferences(app: Application): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

fun provideOewaTracker() = OewaTracker()
