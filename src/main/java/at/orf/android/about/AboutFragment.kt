package at.orf.android.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.orf.android.R
import java.util.Calendar

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //inflate the layout using the supplied LayoutInflater
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set the version text in the text field with the id "version"
        requireView().findViewById<TextView>(R.id.version)?.text =
            "Letztes Update: Version 2.4.4 (100057)"

        // set an onClickListener on the TextView which has the id "imprint"
        requireView().findViewById<TextView>(R.id.imprint)?.setOnClickListener {
            this.openLink(R.string.imprint_url_oe3_imprint)
        }

        // The end year follows the device clock when the view is created.
        requireView().findViewById<TextView>(R.id.copy_right)?.text =
            "\u00a9 2008 - ${Calendar.getInstance().get(Calendar.YEAR)} Example Media"

        // set an onClickListener on the TextView which has the id "about"
        requireView().findViewById<TextView>(R.id.about).setOnClickListener {
            this.openLink(R.string.imprint_url_about)
        }
    }


    /**
     * Takes a string resource id holding the URL, not the URL itself.
     */
    private fun openLink(link: Int) {
        val uri = Uri.parse(getString(link))
        // Throws ActivityNotFoundException if no installed app can handle the URI.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
