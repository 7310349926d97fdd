/*
 * Binds the views of the fragment_gdpr_social_media layout to typed final fields, and the root of
 * that layout must be a RelativeLayout. Callers either use one of the two inflate overloads, both
 * of which end in bind, or pass a root they already inflated straight to bind. bind looks up three
 * radio buttons, their radio group and a save button under the root. It builds the object only
 * when every lookup succeeds; otherwise it throws and names the first id it could not find.
 */
package at.orf.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.orf.android.R;

public final class FragmentGdprSocialMediaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton activated;

  @NonNull
  public final RadioButton deactivated;

  @NonNull
  public final RadioGroup gdprRadioGroup;

  @NonNull
  public final RadioButton onlyOnce;

  @NonNull
  public final Button saveButton;

  /**
   * Only bind calls this, and only after every view has been found, so each argument is already
   * non-null.
   */
  private FragmentGdprSocialMediaBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton activated, @NonNull RadioButton deactivated,
      @NonNull RadioGroup gdprRadioGroup, @NonNull RadioButton onlyOnce,
      @NonNull Button saveButton) {
    this.rootView = rootView;
    this.activated = activated;
    this.deactivated = deactivated;
    this.gdprRadioGroup = gdprRadioGroup;
    this.onlyOnce = onlyOnce;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGdprSocialMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the inflated root receives no layout params
    // derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGdprSocialMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false, so root is the layout's own root rather than
    // parent. Parent is still passed so the inflater can build layout params for the root. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_gdpr_social_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGdprSocialMediaBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.activated;
      RadioButton activated = ViewBindings.findChildViewById(rootView, id);
      if (activated == null) {
        break missingId;
      }

      id = R.id.deactivated;
      RadioButton deactivated = ViewBindings.findChildViewById(rootView, id);
      if (deactivated == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.gdpr_radio_group;
      RadioGroup gdprRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (gdprRadioGroup == null) {
        break missingId;
      }

      id = R.id.only_once;
      RadioButton onlyOnce = ViewBindings.findChildViewById(rootView, id);
      if (onlyOnce == null) {
        break missingId;
      }

      id = at.orf.android.orfoberoesterreich.R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The cast runs only after all five lookups succeed, so a root that is not a RelativeLayout
      // throws ClassCastException instead of the missing-view exception.
      return new FragmentGdprSocialMediaBinding((RelativeLayout) rootView, activated, deactivated,
          gdprRadioGroup, onlyOnce, saveButton);
    }
    // id still holds the constant of the failed lookup. For example, if activated and deactivated
    // are found but gdpr_radio_group is missing, the message ends with that id's resource name in
    // package:id/gdpr_radio_group form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
