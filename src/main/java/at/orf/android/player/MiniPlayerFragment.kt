/*
 * Shows the session's current song, whether it plays live, and its playback state, and sends
 * play/pause and back-to-live taps to PlayerViewModel. All three LiveData come from
 * MediaSessionConnection through the activity-scoped view model. The view binding exists only
 * between onCreateView and onDestroyView.
 */
package at.orf.android.player

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentMiniPlayerBinding
import at.orf.android.service.media.PlayerMode
import com.bumptech.glide.Glide
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The player bar under every screen: what plays, live or "back to live", play/pause.
 */
class MiniPlayerFragment : Fragment() {
    /**
     * sharedViewModel scopes the model to the activity, so every screen shows the same connection
     * state.
     */
    private val playerViewModel: PlayerViewModel by sharedViewModel()
    private var binding: FragmentMiniPlayerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentMiniPlayerBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local copy is captured by the observers below, so they never read the nulled field.
        val binding = binding ?: return
        binding.playButton.setOnClickListener { playerViewModel.playPause() }
        binding.mpLiveButton.setOnClickListener { playerViewModel.playLiveStream() }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, before the
        // binding is released.
        playerViewModel.currentSong.observe(viewLifecycleOwner) { song ->
            binding.title.text = song?.title
            binding.interpret.text = song?.interpreter
            binding.mpBroadcastTitle.text = song?.broadcastTitle
            // An empty or null item image falls back to the moderator image. For example,
            // itemImageUrl "" with moderatorImageUrl "m.jpg" loads "m.jpg"; if both are null, the
            // placeholder stays.
            Glide.with(this)
                .load(song?.itemImageUrl.takeUnless { it.isNullOrEmpty() } ?: song?.moderatorImageUrl)
                .placeholder(R.drawable.cover_placeholder)
                .into(binding.cover)
        }
        // In live mode the live label shows and the back-to-live button hides; in any other mode
        // it is the reverse.
        playerViewModel.playerMode.observe(viewLifecycleOwner) { mode ->
            val live = mode == PlayerMode.LIVE
            binding.mpTitleLive.visibility = if (live) View.VISIBLE else View.GONE
            binding.mpLiveButton.visibility = if (live) View.GONE else View.VISIBLE
        }
        playerViewModel.playbackState.observe(viewLifecycleOwner) { state ->
            binding.playButton.setPlaybackState(state)
            // The spinner shows only while the state is buffering.
            binding.progressBar.visibility =
                if (state?.state == PlaybackStateCompat.STATE_BUFFERING) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view tree be collected while the fragment itself lives on.
        binding = null
    }
}
