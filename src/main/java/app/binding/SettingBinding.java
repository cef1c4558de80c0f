/*
 * Binds the activity_setting layout, a ConstraintLayout root holding one required ListView.
 * inflate creates the tree and calls bind, which returns the binding or throws when the list is
 * absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

public final class SettingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView lvSetting;

  private SettingBinding(@NonNull ConstraintLayout rootView, @NonNull ListView lvSetting) {
    this.rootView = rootView;
    this.lvSetting = lvSetting;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is false; a supplied parent only provides layout parameters before the optional
    // addView.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lv_setting;
      // Only the root's descendants are searched, and a non-ListView under lv_setting throws
      // ClassCastException.
      ListView lvSetting = ViewBindings.findChildViewById(rootView, id);
      if (lvSetting == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new SettingBinding((ConstraintLayout) rootView, lvSetting);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
