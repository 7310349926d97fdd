package at.orf.android.sleeptimer

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.joda.time.DateTime

/**
 * Keeps the sleep timer in the preferences, so that the screen shows a running timer again.
 */
class SleepTimerViewModel(private val preferences: SharedPreferences) : ViewModel() {
    private val model = MutableLiveData(preferences.loadSleepTimer())
    val setting: LiveData<SleepTimerModel> = model

    /**
     * Picks 15, 30, 45 or 60 minutes (option 0 to 3), counted from now.
     */
    fun selectedOption(option: Int) {
        update(current().copy(selectedOption = option, sleepTimerTime = endTime(option)))
    }

    fun enableSleepTimer(enabled: Boolean) {
        update(current().copy(isEnabled = enabled))
    }

    fun setNewSleepTime() {
        update(current().copy(sleepTimerTime = endTime(current().selectedOption)))
    }

    private fun current() = model.value ?: SleepTimerModel()

    private fun endTime(option: Int) = DateTime.now().plusMinutes((option + 1) * 15)

    private fun update(newModel: SleepTimerModel) {
        preferences.saveSleepTimer(newModel)
        model.value = newModel
    }
}
