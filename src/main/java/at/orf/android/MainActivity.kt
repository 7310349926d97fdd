/*
 * Hosts the app's navigation graph and wires a toolbar, a bottom navigation bar and a sliding mini
 * player around it. onCreate starts a background config load and gets the player and settings view
 * models. It then sets up navigation, starts auto play if enabled, installs the mini player
 * fragment and routes any push intent. Last it prepares the Didomi UI and schedules a one-time
 * battery optimisation prompt. A destination listener decides for each screen which of bottom nav,
 * toolbar and mini player are shown, reports an OEWA category and moves the toolbar title into a
 * separate TextView. The miniPlayerVisible flag is the state shared between the listener's calls,
 * so the slide animation runs only when visibility really changes.
 */
package at.orf.android

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.player.MiniPlayerFragment
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.push.util.PushNavigationController
import at.orf.android.settings.SettingsViewModel

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.didomi.sdk.Didomi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

/**
 * Single activity whose views stay in place while fragments in my_nav_host_fragment change; most
 * per-screen chrome decisions are made in setUpActionBarVariations.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds the five top-level destinations; on those the action bar shows no Up arrow.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Starts false, so the first destination that wants the mini player makes the container
     * visible and slides it in from 300 px below.
     */
    private var miniPlayerVisible = false

    /**
     * Public lateinit fields assigned in onCreate; reading them earlier, as observeAutoPlay or
     * onResume would, throws UninitializedPropertyAccessException.
     */
    lateinit var playerViewModel: PlayerViewModel
    lateinit var settingsViewModel: SettingsViewModel

    /**
     * Koin resolves these lazily on first access, not at construction.
     */
    private val oewaTracker : OewaTracker by inject()
    private val configRepository : ConfigRepository by inject()

    /**
     * Request code sent with the battery settings intent.
     */
    private val IGNORE_OPTIMIZATION_REQUEST = 111

    /**
     * Order matters: the layout must be set before any findViewById or findNavController, and the
     * view models must exist before observeAutoPlay and the destination listener use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        //get config data in the background
        loadConfig()

        // Both view models come from Koin scoped to this activity, so they survive configuration
        // changes.
        playerViewModel = getViewModel()
        settingsViewModel = getViewModel()

        val navController = findNavController(R.id.my_nav_host_fragment)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
                setOf(
                        R.id.live_dest,
                        R.id.on_demand_dest,
                        R.id.stories_dest,
                        R.id.video_news_dest,
                        R.id.settings_dest
                )
        )

        // The toolbar must become the support action bar before setupActionBarWithNavController,
        // which needs an action bar to update.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
        }

        // Runs on every onCreate, including recreation after rotation, because it does not look at
        // savedInstanceState.
        observeAutoPlay()

        setupBottomNavMenu(navController)
        setupActionBar(navController, appBarConfiguration)
        // NavController calls a newly added listener at once for the current destination, so
        // toggleViews and tracking run here, before initMiniPlayer.
        setUpActionBarVariations(navController)

        // Installed after the listener's first run, so the container may already be sliding in
        // when the fragment is added.
        initMiniPlayer()

        // handle push data when opened from background; a recreated activity has handled it
        // already and gets its back stack restored
        if (savedInstanceState == null) handlePushData(intent)

        // Done late in onCreate; a failure here is only logged.
        initDidomi()

        //check battery optimizations
        checkIgnoringBatteryOptimizations()
    }

    /**
     * setupUI runs only once the SDK signals readiness; any exception thrown while reaching the
     * instance is logged and swallowed so the activity still starts.
     */
    private fun initDidomi() {
        try {
            Didomi.getInstance().onReady {
                Didomi.getInstance().setupUI(this)
            }
        } catch (e: Exception) {
            Timber.d("Error while initializing the Didomi SDK $e")
        }
    }

    /**
     * Waits 3000 ms on the main looper so the system dialog does not appear while the first screen
     * is still loading.
     */
    private fun checkIgnoringBatteryOptimizations(){
        Handler(Looper.getMainLooper()).postDelayed({
            doCheckIgnoringBatteryOptimizations()
        }, 3000)
    }

    /**
     * Needs API 23 (M), where isIgnoringBatteryOptimizations exists; checks the fixed package name
     * given here. The "battery_ignore_asked" flag is saved before the settings screen opens, so
     * the user is asked at most once even if they dismiss the dialog.
     */
    private fun doCheckIgnoringBatteryOptimizations(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if(!pm.isIgnoringBatteryOptimizations("at.orf.android.orfoberoesterreich")){
                val informationsPreferences = getSharedPreferences("bundesland.informations", Context.MODE_PRIVATE)
                if(informationsPreferences.getBoolean("battery_ignore_asked",false)) return

                informationsPreferences.edit().putBoolean("battery_ignore_asked",true).apply()

                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:at.orf.android.orfoberoesterreich")
                startActivityForResult(intent, IGNORE_OPTIMIZATION_REQUEST);
            }
        }
    }

    /**
     * GlobalScope is not tied to this activity, so the load keeps running after the activity is
     * destroyed; it runs on Dispatchers.Default, and any exception is logged and swallowed.
     */
    private fun loadConfig(){
        GlobalScope.launch {
            try {
                configRepository.loadConfig()
            } catch (e : Exception) {
                Timber.d("Config call failed: " + e.localizedMessage)
            }
        }
    }

    /**
     * The setting is read once at creation. The 500 ms delay runs in lifecycleScope, so it is
     * cancelled if the activity is destroyed before playback starts.
     */
    private fun observeAutoPlay() {
        if (settingsViewModel.settings.isAutoPlay) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                playerViewModel.playLiveStream()
            }
        }
    }

    /**
     * Called when an existing instance receives a new launch intent; onCreate is not re-run, so
     * push data is handled here instead.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        //handle push data when app gets opened in background
        handlePushData(intent)
    }

    /**
     * Only intents with a "category" extra cause navigation; a missing "url" is passed through as
     * null, and a null intent is ignored.
     */
    private fun handlePushData(intent: Intent?) {
        if (intent != null) {
            intent.getStringExtra("category")?.let {
                Timber.d("New Intent received with category $it")
                val navController = findNavController(R.id.my_nav_host_fragment)
                PushNavigationController(this, navController).navigate(it, intent.getStringExtra("url"))
            }
        }
    }

    /**
     * Tells the player when the UI becomes visible; paired with onPause, so the flag follows each
     * resume/pause cycle.
     */
    override fun onResume() {
        super.onResume()
        playerViewModel.toggleAppInForeground(true)
    }

    override fun onPause() {
        super.onPause()
        playerViewModel.toggleAppInForeground(false)
    }

    /**
     * A safe call, so a layout without bottom_nav_view skips setup here.
     */
    private fun setupBottomNavMenu(navController: NavController) {
        findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.setupWithNavController(navController)
    }


    private fun setupActionBar(
            navController: NavController,
            appBarConfig: AppBarConfiguration
    ) {
        setupActionBarWithNavController(navController, appBarConfig)
    }

    /**
     * Each case passes a triple (bottom nav, toolbar, mini player) and usually a tracking
     * category. Example: info_dest hides the bottom nav, shows the toolbar, hides the mini player
     * and tracks songDetails.
     */
    private fun setUpActionBarVariations(navController: NavController) {

        navController.addOnDestinationChangedListener { _, destination, _ ->

            when (destination.id) {
                R.id.live_dest -> {
                    toggleViews(
                        true,
                        false,
                        false
                    )
                    // Don't track again when coming from a broadcast page
                    if(!oewaTracker.getPreviousPath().contains("sevendays/broadcast/")) {
                        oewaTracker.trackCategory(
                            OewaPath.Builder().category(OewaPath.Categories.player()).build()
                        )
                    }
                }

                R.id.on_demand_dest -> {
                    toggleViews(
                        true,
                        false,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.onDemand()).build())
                }

                R.id.settings_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.settings()).build())
                }

                R.id.info_dest -> {
                    toggleViews(
                        false,
                        true,
                        false
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.songDetails()).build())
                }

                R.id.stories_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.news()).build())
                }

                R.id.search_dest -> {
                    toggleViews(
                        false,
                        false,
                        false
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.search()).build())
                }

                R.id.about_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.about()).build())
                }

                R.id.message_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.messageToOE3()).build())
                }

                R.id.favorites_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.favorites()).build())
                }

                R.id.video_news_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.today()).build())
                }

                R.id.alarm_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.alarm()).build())
                }

                R.id.traffic_map_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.traffic()).build())
                }

                R.id.traffic_list_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    // Same traffic category as the map, plus the toggleView action to set the list
                    // view apart.
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.traffic())
                            .action(OewaPath.Actions.toggleView()).build()
                    )
                }

                R.id.more_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.more()).build())
                }

                R.id.podcasts_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.podcasts()).build())
                }

                R.id.podcasts_detail_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.podcastEpisodes()).build())
                }

                // Views are set but no tracking event is sent for this destination.
                R.id.push_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                }

                R.id.last_push_message_desc -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.pushMessages()).build())
                }

                R.id.sleep_timer_dest -> {
                    toggleViews(
                        true,
                        true,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.sleepTimer()).build())
                }

                R.id.studio_dest -> {
                    toggleViews(
                        true,
                        false,
                        true
                    )
                    oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.studio()).build())
                }

                else -> {
                    // Unlisted destinations show all three views and send no tracking event.
                    toggleViews(
                        true,
                        true,
                        true
                    )
                }
            }
            // Runs on every destination change, after the per-screen setup.
            setupTitle()
        }
    }

    /**
     * Copies the toolbar's current title into the custom toolbar_title view, then blanks the
     * toolbar's own title so the text is not drawn twice.
     */
    private fun setupTitle() {
        findViewById<TextView>(R.id.toolbar_title).text = findViewById<Toolbar>(R.id.toolbar).title
        findViewById<Toolbar>(R.id.toolbar).title = ""
    }

    /**
     * Bottom nav and toolbar switch between VISIBLE and GONE; the mini player goes through
     * toggleMiniPlayer so it animates instead of jumping.
     */
    private fun toggleViews(
            showNavView: Boolean,
            showToolbar: Boolean,
            miniPlayer: Boolean
    ) {
        findViewById<BottomNavigationView>(R.id.bottom_nav_view).visibility =
                if (showNavView) View.VISIBLE else View.GONE

        findViewById<Toolbar>(R.id.toolbar).visibility =
                if (!showToolbar) View.GONE else View.VISIBLE

        toggleMiniPlayer(miniPlayer)
    }

    /**
     * Delegates Up to the navigation graph; the result tells the framework whether Up was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.my_nav_host_fragment)
        return navController.navigateUp()
    }

    /**
     * Only isEnabled decides the result; touch exploration does not affect it.
     */
    private fun isAccessibilityManagerEnabled(): Boolean {
        val am: AccessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        return am.isEnabled
    }

    /**
     * The fragment is added only when no accessibility service is enabled; otherwise the container
     * stays empty but still slides. replace installs a fresh fragment on every onCreate.
     */
    private fun initMiniPlayer() {
        if (!isAccessibilityManagerEnabled()) {
            //start new fragment
            val miniPlayerFragment = MiniPlayerFragment()
            supportFragmentManager.beginTransaction()
                .replace(at.orf.android.orfoberoesterreich.R.id.mini_player_container, miniPlayerFragment)
                .commit()
        }
    }

    /**
     * Edge-triggered: with the flag false, show=true animates in and sets it true; a second
     * show=true does nothing. Likewise hiding runs only while the flag is true.
     */
    private fun toggleMiniPlayer(show: Boolean) {

        //_only_ animate if the state is changing!
        if (!miniPlayerVisible && show) {
            doMiniPlayerAnimation(true)
            miniPlayerVisible = true
        } else if (miniPlayerVisible && !show) {
            doMiniPlayerAnimation(false)
            miniPlayerVisible = false
        }

    }

    /**
     * Slides the container along translationY, in pixels, over 300 ms: from 300 to 0 to show and
     * from 0 to 300 to hide. Hiding leaves the container VISIBLE but moved down 300 px.
     */
    private fun doMiniPlayerAnimation(show: Boolean) {

        val startValue: Float
        val endValue: Float

        if (show) {
            startValue = 300f
            endValue = 0f
            // Made visible before the animator starts so the slide-in is seen from its first
            // frame.
            findViewById<FrameLayout>(R.id.mini_player_container).visibility = View.VISIBLE
        } else {
            startValue = 0f
            endValue = 300f
        }

        val animator = ValueAnimator.ofFloat(startValue, endValue)
        animator.duration = 300

        animator.addUpdateListener {

            val animatedValue = it.animatedValue as Float
            // Looks up the container on every frame and applies the current animated offset.
            findViewById<FrameLayout>(R.id.mini_player_container).translationY = animatedValue
        }

        animator.start()
    }

}
