/*
 * Runs the settings screen. It binds an autoplay switch to SettingsViewModel, shows a fixed
 * version label, and opens the imprint web view, the push screen and the Didomi preferences
 * dialog. It also manages a section that asks the system to exempt the app from battery
 * optimization. onViewCreated reads the settings once and wires every view. The battery section's
 * state is re-read from PowerManager in onResume and again when the exemption request activity
 * returns, so the button and detail text follow whatever the user chose in system settings.
 */
package at.orf.android.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.android.Helper
import at.orf.android.R
import at.orf.android.settings.models.Settings
import io.didomi.sdk.Didomi
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class SettingsFragment : Fragment() {

    /**
     * Assigned in loadSettings and read by updateAutoPlaySwitch, so it must be loaded first or
     * access throws UninitializedPropertyAccessException.
     */
    private lateinit var settings : Settings
    private val viewModel : SettingsViewModel by viewModel()

    /**
     * Request code passed to startActivityForResult; onActivityResult compares against it to
     * recognise the battery exemption result.
     */
    private val IGNORE_OPTIMIZATION_REQUEST = 111

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: settings must be loaded before the switch reads it. The switch is set
        // before its listener is attached, so the initial isChecked assignment does not write back
        // through enableAutoPlay.
        loadSettings()
        updateAutoPlaySwitch()
        showAppVersion()
        initImprintClick()
        initGdprClick()
        initPushClick()
        initAutoPlaySwitchListener()
        initBatteryOptimization()
    }

    private fun initGdprClick() {
        requireView().findViewById<TextView>(R.id.gdpr).setOnClickListener {

            // Any exception from the consent SDK is logged and the click does nothing, instead of
            // crashing the screen.
            try {
                Didomi.getInstance().showPreferences(activity)
            } catch (e: Exception) {
                Timber.e("Error while opening Didomi prefereces: $e")
            }

        }
    }

    private fun loadSettings() {
        settings = viewModel.settings
    }

    private fun updateAutoPlaySwitch() {
        requireView().findViewById<Switch>(R.id.auto_play_switch).isChecked = settings.isAutoPlay
    }

    private fun initAutoPlaySwitchListener() {
        requireView().findViewById<Switch>(R.id.auto_play_switch).setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableAutoPlay(isChecked)
        }
    }

    private fun initImprintClick() {
        requireView().findViewById<TextView>(R.id.imprint).setOnClickListener {
            findNavController().navigate(SettingsFragmentDirections.actionSettingsDestToWebviewDest(getString(R.string.imprint), "https://orf.at/m/stories/datenschutz/"))
        }
    }

    private fun initPushClick() {
        requireView().findViewById<TextView>(R.id.push).setOnClickListener {
            findNavController().navigate(SettingsFragmentDirections.actionSettingsDestToPushDest(getString(R.string.push_title), null))
        }
    }

    private fun showAppVersion() {
        requireView().findViewById<TextView>(R.id.app_version).text = "2.4.4 (100057)"
    }

    private fun initBatteryOptimization(){

        // isIgnoringBatteryOptimizations exists only from API 23 (M), so on older devices the
        // whole battery section is hidden and no listeners are set.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            requireView().findViewById<ConstraintLayout>(R.id.battery_layout).visibility = View.GONE
        }
        else {

            checkBatteryButtonState()

            val button = requireView().findViewById<AppCompatButton>(R.id.batteryButton)

            button.setOnClickListener {

                //check if it has already been activated
                val pm =
                    activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isIgnoringOptimizations =
                    pm.isIgnoringBatteryOptimizations("at.orf.android.orfoberoesterreich")

                // The request is launched only while the app is not exempt. Once exempt, the
                // button is dimmed and clicking it has no effect.
                if (!isIgnoringOptimizations) {
                    doCheckIgnoringBatteryOptimizations()
                }

            }

            val detailText = requireView().findViewById<TextView>(R.id.battery_detail_text)
            detailText.setOnClickListener{

                //check if it has already been activated
                val pm =
                    activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isIgnoringOptimizations =
                    pm.isIgnoringBatteryOptimizations("at.orf.android.orfoberoesterreich")

                // The detail text is only visible while exempt. Clicking it opens the system
                // app-details screen for the application id returned by Helper.
                if(isIgnoringOptimizations) {
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")

                    val packageName = Helper(requireContext()).getApplicationId()
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Reads the exemption state and sets three views from it. When exempt, the button shows the
     * active label at 0.4 alpha and the detail text is visible. When not exempt, the button shows
     * the activate label at 1.0 alpha and the detail text is gone.
     */
    fun checkBatteryButtonState() {
        //check if it has already been activated
        val pm =
            activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringOptimizations =
            pm.isIgnoringBatteryOptimizations("at.orf.android.orfoberoesterreich")


        requireView().findViewById<AppCompatButton>(R.id.batteryButton).text = if(isIgnoringOptimizations){
            getString(R.string.settings_its_active_text)
        }
        else{
            getString(R.string.settings_activate_button)
        }

        requireView().findViewById<AppCompatButton>(R.id.batteryButton).alpha = if(isIgnoringOptimizations){
            0.4f
        }
        else{
            1.0f
        }

        requireView().findViewById<TextView>(R.id.battery_detail_text).visibility = if(isIgnoringOptimizations){
            View.VISIBLE
        }
        else{
            View.GONE
        }
    }

    /**
     * The user can change the exemption in system settings while this screen is paused, so the
     * battery views are refreshed on every resume, guarded by the same API 23 check.
     */
    override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkBatteryButtonState()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun doCheckIgnoringBatteryOptimizations() {
        val intent = Intent()
        intent.action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
        intent.data = Uri.parse("package:at.orf.android.orfoberoesterreich")
        // The system request dialog returns through onActivityResult with this request code, which
        // triggers a refresh of the button state.
        startActivityForResult(intent, IGNORE_OPTIMIZATION_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored here.
        if (requestCode == IGNORE_OPTIMIZATION_REQUEST) {
            checkBatteryButtonState()
        }
    }
}
