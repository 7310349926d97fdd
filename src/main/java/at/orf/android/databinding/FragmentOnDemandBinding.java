/*
 * Binds the fragment_on_demand layout, rooted in a LinearLayout, to five views: two linear
 * layouts, a RecyclerView, a search image and a SwipeRefreshLayout. Both inflate overloads inflate
 * the layout and then call bind, which can also wrap a root inflated elsewhere. bind checks the
 * ids in field order and stops at the first missing one, throwing with its resource name. A
 * binding is built only when all five views are present.
 */
package at.orf.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.orf.android.R;

public final class FragmentOnDemandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dayContainer;

  @NonNull
  public final LinearLayout highlight;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageView search;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentOnDemandBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dayContainer, @NonNull LinearLayout highlight,
      @NonNull RecyclerView recyclerView, @NonNull ImageView search,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.dayContainer = dayContainer;
    this.highlight = highlight;
    this.recyclerView = recyclerView;
    this.search = search;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnDemandBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnDemandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the inflated layout rather than parent. When
    // attachToParent is true, the addView step that follows requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_on_demand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnDemandBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = at.orf.android.orfoberoesterreich.R.id.day_container;
      // findChildViewById is generic, so the cast to LinearLayout happens at this assignment. A
      // view of another type under day_container throws ClassCastException rather than breaking
      // out.
      LinearLayout dayContainer = ViewBindings.findChildViewById(rootView, id);
      if (dayContainer == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.highlight;
      LinearLayout highlight = ViewBindings.findChildViewById(rootView, id);
      if (highlight == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.search;
      ImageView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // This is the last lookup. If everything before it was found but swipe_refresh is missing,
      // id still holds this constant and the exception names it.
      id = at.orf.android.orfoberoesterreich.R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root cast runs only after all five lookups have succeeded, and getRoot later returns
      // this same object.
      return new FragmentOnDemandBinding((LinearLayout) rootView, dayContainer, highlight,
          recyclerView, search, swipeRefresh);
    }
    // getResourceName turns the integer id back into its full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
