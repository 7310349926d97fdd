/*
 * On each view creation and on swipe-to-refresh, fetches the latest push messages and lists them
 * in PushMessageAdapter. Tapping a message hands its category and url to PushNavigationController,
 * which navigates to push_dest. When the fragment is first created with a url argument, it opens
 * that url in webview_dest once, after the view is laid out.
 */
package at.orf.android.push

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.api.PushApi
import at.orf.android.databinding.FragmentLastPushTopicsBinding
import at.orf.android.push.models.PushMessage
import at.orf.android.push.util.PushNavigationController
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named
import timber.log.Timber

/**
 * push_dest: the app's latest push messages; a tap routes one as the push would. A url argument
 * is opened in webview_dest once.
 */
class PushFragment : Fragment() {
    private val pushApi: PushApi by inject()
    /**
     * The application name is injected under the qualifier "pushApplicationName" and sent as the
     * API path.
     */
    private val pushApplicationName: String by inject(named("pushApplicationName"))
    /**
     * A message without a category uses the push_title string as its title.
     */
    private val adapter = PushMessageAdapter { message ->
        PushNavigationController(requireActivity(), findNavController())
            .navigate(message.category ?: getString(R.string.push_title), message.url)
    }
    /**
     * Holds the url argument only until it has been opened once.
     */
    private var urlToOpen: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a fragment restored after rotation does not open the url
        // again.
        if (savedInstanceState == null) {
            urlToOpen = arguments?.getString("url")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLastPushTopicsBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { load(binding) }
        // Every view creation reloads the list; the adapter keeps the last list meanwhile.
        load(binding)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        urlToOpen?.let { url ->
            urlToOpen = null
            // post defers navigation until the current view setup has finished.
            view.post {
                findNavController().navigate(R.id.webview_dest,
                    bundleOf("title" to arguments?.getString("title"), "url" to url))
            }
        }
    }

    private fun load(binding: FragmentLastPushTopicsBinding) {
        // Launched in the view lifecycle scope, so the request is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = pushApi.getLastPushMessages(pushApplicationName)
                if (response.isSuccessful) {
                    // A failed response leaves the shown list as it is; a null body gives an empty
                    // list.
                    adapter.messages = response.body().orEmpty()
                }
            } catch (e: Exception) {
                Timber.d("Push messages call failed: ${e.localizedMessage}")
            }
            // Runs after success, failure or an error response alike, so the refresh spinner
            // always stops.
            binding.swipeRefresh.isRefreshing = false
        }
    }
}

class PushMessageAdapter(private val onClick: (PushMessage) -> Unit) :
    RecyclerView.Adapter<PushMessageAdapter.ViewHolder>() {

    /**
     * Each assignment redraws the whole list.
     */
    var messages: List<PushMessage> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Padding values are raw pixels, not dp.
         */
        setPadding(48, 36, 48, 36)
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        holder.textView.text = message.message
        // The listener is set on every bind, so a recycled holder reports its current message.
        holder.textView.setOnClickListener { onClick(message) }
    }

    override fun getItemCount() = messages.size
}
