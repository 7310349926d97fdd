/*
 * Binds the fragment_moderator layout, rooted in a ConstraintLayout, to two text views, a frame
 * layout and an image view. The inflate overloads inflate the layout and hand its root to bind.
 * bind looks up the four views in order and either constructs the binding or throws a
 * NullPointerException naming the first missing id. All fields are final and are set once in the
 * private constructor.
 */
package at.orf.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.orf.android.R;

public final class FragmentModeratorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView broadcastModerator;

  @NonNull
  public final TextView broadcastTitle;

  @NonNull
  public final FrameLayout moderatorFrame;

  @NonNull
  public final ImageView moderatorImage;

  /**
   * Reachable only through bind, so every argument has already passed its null check.
   */
  private FragmentModeratorBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView broadcastModerator, @NonNull TextView broadcastTitle,
      @NonNull FrameLayout moderatorFrame, @NonNull ImageView moderatorImage) {
    this.rootView = rootView;
    this.broadcastModerator = broadcastModerator;
    this.broadcastTitle = broadcastTitle;
    this.moderatorFrame = moderatorFrame;
    this.moderatorImage = moderatorImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModeratorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModeratorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only to build layout params while attachToRoot stays false. Attaching, if
    // requested, happens through addView on a parent that must then be non-null.
    View root = inflater.inflate(R.layout.fragment_moderator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModeratorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = at.orf.android.orfoberoesterreich.R.id.broadcast_moderator;
      TextView broadcastModerator = ViewBindings.findChildViewById(rootView, id);
      if (broadcastModerator == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.broadcast_title;
      TextView broadcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTitle == null) {
        break missingId;
      }

      // Unlike the other ids here, moderator_frame is taken from the at.orf.android R class rather
      // than the orfoberoesterreich one. Either way, the layout's view must carry exactly that
      // integer id.
      id = R.id.moderator_frame;
      FrameLayout moderatorFrame = ViewBindings.findChildViewById(rootView, id);
      if (moderatorFrame == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.moderator_image;
      ImageView moderatorImage = ViewBindings.findChildViewById(rootView, id);
      if (moderatorImage == null) {
        break missingId;
      }

      // The cast runs after all four lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException rather than a missing-view error.
      return new FragmentModeratorBinding((ConstraintLayout) rootView, broadcastModerator,
          broadcastTitle, moderatorFrame, moderatorImage);
    }
    // For example, if only moderator_image is missing, the three earlier checks pass and the
    // message ends with moderator_image's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
