package at.orf.android.push.util

import android.app.Activity
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import at.orf.android.R

/**
 * Routes a push: its category becomes the title of push_dest, which opens the url when given.
 */
class PushNavigationController(private val activity: Activity, private val navController: NavController) {
    fun navigate(category: String, url: String?) {
        navController.navigate(R.id.push_dest, bundleOf("title" to category, "url" to url))
    }
}
