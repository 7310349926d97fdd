/*
 * Binds the fragment_mini_player layout, rooted in a ConstraintLayout, to typed fields for a
 * cover, several texts, a live button, a PlayPauseButton and a progress bar. As in the sibling
 * bindings, the inflate overloads end in bind, and bind returns only once every looked-up view is
 * found. One field differs: miniPlayerRoot is not looked up but is the root view itself, so it and
 * getRoot() hold the same object. Lookups run in declaration order, and the first failure throws
 * with that id's resource name.
 */
package at.orf.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.orf.android.R;
import at.orf.android.player.ui.PlayPauseButton;

public final class FragmentMiniPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView interpret;

  /**
   * Same instance as rootView; bind assigns it from the root rather than from an id lookup.
   */
  @NonNull
  public final ConstraintLayout miniPlayerRoot;

  @NonNull
  public final TextView mpBroadcastTitle;

  @NonNull
  public final Button mpLiveButton;

  @NonNull
  public final TextView mpTitleLive;

  @NonNull
  public final PlayPauseButton playButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView title;

  /**
   * Private, so only bind creates instances, after all lookups have passed.
   */
  private FragmentMiniPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cover,
      @NonNull TextView interpret, @NonNull ConstraintLayout miniPlayerRoot,
      @NonNull TextView mpBroadcastTitle, @NonNull Button mpLiveButton,
      @NonNull TextView mpTitleLive, @NonNull PlayPauseButton playButton,
      @NonNull ProgressBar progressBar, @NonNull TextView title) {
    this.rootView = rootView;
    this.cover = cover;
    this.interpret = interpret;
    this.miniPlayerRoot = miniPlayerRoot;
    this.mpBroadcastTitle = mpBroadcastTitle;
    this.mpLiveButton = mpLiveButton;
    this.mpTitleLive = mpTitleLive;
    this.playButton = playButton;
    this.progressBar = progressBar;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToRoot false, and attaching happens by addView, so root is always
    // the mini player layout's own ConstraintLayout. Parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_mini_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMiniPlayerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = at.orf.android.orfoberoesterreich.R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.interpret;
      TextView interpret = ViewBindings.findChildViewById(rootView, id);
      if (interpret == null) {
        break missingId;
      }

      // The root is taken by casting rather than by id, because findChildViewById searches only
      // below the given view and never matches the view itself. A root that is not a
      // ConstraintLayout throws ClassCastException here, before the remaining lookups run.
      ConstraintLayout miniPlayerRoot = (ConstraintLayout) rootView;

      id = at.orf.android.orfoberoesterreich.R.id.mp_broadcast_title;
      TextView mpBroadcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (mpBroadcastTitle == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.mp_live_button;
      Button mpLiveButton = ViewBindings.findChildViewById(rootView, id);
      if (mpLiveButton == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.mp_title_live;
      TextView mpTitleLive = ViewBindings.findChildViewById(rootView, id);
      if (mpTitleLive == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.play_button;
      // findChildViewById is generic, so the cast to PlayPauseButton happens at this assignment. A
      // view of another type under play_button throws ClassCastException instead of breaking out.
      PlayPauseButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This title id comes from the at.orf.orfads R class, as in the info fragment binding, while
      // the other ids here come from the orfoberoesterreich R class.
      id = at.orf.orfads.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView already passed this same cast when miniPlayerRoot was assigned, so the cast
      // cannot fail at this point.
      return new FragmentMiniPlayerBinding((ConstraintLayout) rootView, cover, interpret,
          miniPlayerRoot, mpBroadcastTitle, mpLiveButton, mpTitleLive, playButton, progressBar,
          title);
    }
    // For example, if every view up to progress_bar is found but title is missing, id holds the
    // orfads title constant and the message ends with that constant's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
