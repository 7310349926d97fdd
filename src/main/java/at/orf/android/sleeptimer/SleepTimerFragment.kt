/*
 * Drives the sleep timer screen. The user picks one of four durations (indices 0–3) or toggles a
 * switch, and both actions go to SleepTimerViewModel. Each LiveData emission stores the model,
 * redraws the time text, radio selection and switch, restarts the countdown, and schedules or
 * cancels a system alarm through SupportAlarmManager. The countdown runs on a background Timer
 * thread that ticks every second and posts the remaining mm:ss to the view's thread. It is
 * cancelled when the target time passes, when the timer is disabled, or when the view is
 * destroyed.
 */
package at.orf.android.sleeptimer

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.alarm.util.SupportAlarmManager
import java.util.Timer
import kotlin.concurrent.timer
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SleepTimerFragment : Fragment() {

    /**
     * Created from the context in onViewCreated. Alarm calls are skipped while it is null.
     */
    private var supportAlarmManager: SupportAlarmManager?=null
    private var timer: Timer? = null
    /**
     * Set only by the LiveData observer. Every method that reads it runs from that observer, after
     * the first emission.
     */
    private lateinit var sleepTimerModel: SleepTimerModel
    lateinit var sleepTimerViewModel: SleepTimerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_sleeptimer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is obtained before the listeners are wired, because they call into it.
        sleepTimerViewModel = getViewModel()
        initAlarmManager()
        initRadioClickListeners()
        initEnabledSwitchListener()

        observeSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the countdown so its thread stops posting text after the view is gone.
        stopTimer()
    }

    private fun observeSettings() {
        sleepTimerViewModel.setting.observe(viewLifecycleOwner, {
            sleepTimerModel = it
            updateUiTime()
            updateUiOptions()
            updateUiAlarmSwitch()
            animateUiTime()
            updateAlarm()
        })
    }

    private fun initAlarmManager(){
        supportAlarmManager = SupportAlarmManager(context)
    }


    private fun initEnabledSwitchListener() {
        // A click listener rather than a checked-change listener, so the programmatic isChecked in
        // updateUiAlarmSwitch does not send a change back to the view model.
        view?.findViewById<Switch>(R.id.alarm_switch)?.setOnClickListener {
            sleepTimerViewModel.enableSleepTimer(requireView().findViewById<Switch>(R.id.alarm_switch).isChecked)
            sleepTimerViewModel.setNewSleepTime()
        }
    }

    private fun animateUiTime(){
        if(isEnabled()){
            // The old timer is cancelled before a new one replaces the field, so only one
            // countdown thread runs per emission.
            stopTimer()
            startTimer()
        }else{
            stopTimer()
        }
    }
    private fun isEnabled(): Boolean {
        return sleepTimerModel.isEnabled
    }

    private fun startTimer(){
        // initialDelay 0 prints the first value immediately, then every 1000 ms.
        timer = timer(name = "COUNTDOWN_TIMER_THREAD", initialDelay = 0, period = 1000) {
            val now = DateTime.now()
            val diff = Period(now, sleepTimerModel.sleepTimerTime)
            // This branch cancels the timer and leaves the last printed text in place.
            if (diff.millis < 0) { //stop count down
                stopTimer()
            } else {
                // Prints the period's minutes and seconds fields, each with at least two digits.
                // For example, 14 minutes 5 seconds prints "14:05".
                val formatter = PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2) // gives the '01'
                    .appendMinutes()
                    .appendSeparator(":")
                    .appendSeconds()
                    .toFormatter()
                // The timer thread cannot touch views, so the text update is posted to the view.
                // view? makes this a no-op once the view is gone.
                view?.post { view?.findViewById<TextView>(R.id.time)?.text = formatter.print(diff) }
            }
        }
    }

    private fun stopTimer() {
        timer?.cancel()
    }

    private fun updateUiAlarmSwitch(){
        val handler = Handler()
        // Sets the switch 100 ms after the emission, through a Handler on the current (main)
        // looper.
        handler.postDelayed({
            requireView().findViewById<Switch>(R.id.alarm_switch)?.isChecked = isEnabled()
        }, 100)
    }

    private fun updateUiTime() {
        // Shows a starting text one second under the chosen duration: option 0 gives "14:59" and
        // option 3 gives "59:59". Any other value leaves the text unchanged.
        when(sleepTimerModel.selectedOption){
            0-> requireView().findViewById<TextView>(R.id.time)?.text = "14:59"
            1-> requireView().findViewById<TextView>(R.id.time)?.text = "29:59"
            2-> requireView().findViewById<TextView>(R.id.time)?.text = "44:59"
            3-> requireView().findViewById<TextView>(R.id.time)?.text = "59:59"
        }
    }

    private fun updateUiOptions() {
        // Uses the same index mapping as updateUiTime: 0 → min_15, 1 → min_30, 2 → min_45, 3 →
        // min_60.
        when(sleepTimerModel.selectedOption){
            0-> requireView().findViewById<RadioGroup>(R.id.radio_group).check(R.id.min_15)
            1-> requireView().findViewById<RadioGroup>(R.id.radio_group).check(R.id.min_30)
            2-> requireView().findViewById<RadioGroup>(R.id.radio_group).check(R.id.min_45)
            3-> requireView().findViewById<RadioGroup>(R.id.radio_group).check(R.id.min_60)
        }
    }

    private fun initRadioClickListeners(){
        requireView().findViewById<RadioButton>(R.id.min_15)?.setOnClickListener {
            optionClicked(0)
        }
        requireView().findViewById<RadioButton>(R.id.min_30)?.setOnClickListener {
            optionClicked(1)
        }
        requireView().findViewById<RadioButton>(R.id.min_45)?.setOnClickListener {
            optionClicked(2)
        }
        requireView().findViewById<RadioButton>(R.id.min_60)?.setOnClickListener {
            optionClicked(3)
        }
    }

    private fun optionClicked(selectedOption:Int) {
        sleepTimerViewModel.selectedOption(selectedOption)
        // Picking a duration always enables the timer as well.
        sleepTimerViewModel.enableSleepTimer(true)
    }

    private fun updateAlarm() {
        // When enabled, the alarm is scheduled at the model's sleepTimerTime. When disabled, it is
        // cancelled under the same id, so the system alarm follows the switch on every emission.
        if(isEnabled()){
            setAlarm(sleepTimerModel.sleepTimerTime)
        }
        else{
            cancelAlarm()
        }
    }

    // 672365 identifies the sleep timer alarm
    private fun setAlarm(alarmDateTime:DateTime){
        supportAlarmManager?.setAlarm(alarmDateTime, 672365)
    }

    private fun cancelAlarm(){
        supportAlarmManager?.cancelAlarm(672365)
    }
}
