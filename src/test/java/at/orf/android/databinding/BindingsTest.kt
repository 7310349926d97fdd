/*
 * Checks a set of view bindings against their layouts. Inflating each layout must fill every
 * public field of the binding. Binding an empty FrameLayout must fail with a message that names
 * the given id.
 */
package at.orf.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import at.orf.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * firstId is the id expected in bind's error for that layout.
     */
    private class Case(val inflate: (LayoutInflater) -> ViewBinding, val bind: (View) -> ViewBinding, val firstId: String)

    @Test
    fun eachBindingBindsEveryViewOfItsLayoutAndNamesTheFirstMissingOne() {
        /**
         * This test uses no TestHost, so it stops Koin itself, as TestHost does in after().
         */
        stopKoin()
        /**
         * AppTheme is applied so that theme attributes in the layouts resolve while inflating.
         */
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val cases = listOf(
            Case(FragmentInfoBinding::inflate, FragmentInfoBinding::bind, "cover"),
            Case(FragmentGdprSocialMediaBinding::inflate, FragmentGdprSocialMediaBinding::bind, "activated"),
            Case(FragmentLastPushTopicsBinding::inflate, FragmentLastPushTopicsBinding::bind, "recycler_view"),
            Case(FragmentMiniPlayerBinding::inflate, FragmentMiniPlayerBinding::bind, "cover"),
            Case(FragmentModeratorBinding::inflate, FragmentModeratorBinding::bind, "broadcast_moderator"),
            Case(FragmentMoreBinding::inflate, FragmentMoreBinding::bind, "recycler_view"),
            Case(FragmentOnDemandBinding::inflate, FragmentOnDemandBinding::bind, "day_container")
        )
        for (case in cases) {
            val binding = case.inflate(LayoutInflater.from(context))
            // fields lists the public fields, root included. The field name serves as the message,
            // so a failure names the unset view.
            binding.javaClass.fields.forEach { assertNotNull(it.name, it.get(binding)) }
            // An empty FrameLayout has none of the required views, so bind must throw, and
            // runCatching keeps the exception for the check.
            val error = runCatching { case.bind(FrameLayout(context)) }.exceptionOrNull()
            assertEquals("Missing required view with ID: at.orf.android.orfoberoesterreich:id/${case.firstId}", error?.message)
        }
    }
}
