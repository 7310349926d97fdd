/*
 * Binds the views of the fragment_info layout, rooted in a NestedScrollView, to typed final
 * fields: a cover image, title and interpret texts, and favorite, share and two vote buttons. Both
 * inflate overloads inflate the layout and hand its root to bind, which can also be called
 * directly on a view inflated elsewhere. bind resolves each id under the root in field order,
 * using id constants from three generated R classes. It throws and names the first id it cannot
 * find, so a binding exists only when all seven views are present.
 */
package at.orf.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.orf.android.R;

public final class FragmentInfoBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final Button favorite;

  @NonNull
  public final TextView interpret;

  @NonNull
  public final Button share;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button voteDown;

  @NonNull
  public final Button voteUp;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private FragmentInfoBinding(@NonNull NestedScrollView rootView, @NonNull ImageView cover,
      @NonNull Button favorite, @NonNull TextView interpret, @NonNull Button share,
      @NonNull TextView title, @NonNull Button voteDown, @NonNull Button voteUp) {
    this.rootView = rootView;
    this.cover = cover;
    this.favorite = favorite;
    this.interpret = interpret;
    this.share = share;
    this.title = title;
    this.voteDown = voteDown;
    this.voteUp = voteUp;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // without adding it. The adding happens in the next step, so bind always receives the layout's
    // own root.
    View root = inflater.inflate(R.layout.fragment_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = at.orf.android.orfoberoesterreich.R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.favorite;
      Button favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.interpret;
      TextView interpret = ViewBindings.findChildViewById(rootView, id);
      if (interpret == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      // This title id comes from the at.orf.orfads R class rather than the app's own, so the
      // layout's title view must carry exactly that integer id for the lookup to succeed.
      id = at.orf.orfads.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.vote_down;
      Button voteDown = ViewBindings.findChildViewById(rootView, id);
      if (voteDown == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.vote_up;
      Button voteUp = ViewBindings.findChildViewById(rootView, id);
      if (voteUp == null) {
        break missingId;
      }

      // The cast runs after all lookups, so a root that is not a NestedScrollView fails with
      // ClassCastException rather than the missing-view exception.
      return new FragmentInfoBinding((NestedScrollView) rootView, cover, favorite, interpret, share,
          title, voteDown, voteUp);
    }
    // For example, if cover through share are found but the title lookup fails, id holds the title
    // constant and the message reads "Missing required view with ID: " followed by that id's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
