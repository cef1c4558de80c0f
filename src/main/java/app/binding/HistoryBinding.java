/*
 * Binds the activity_history layout, a ConstraintLayout root holding a single required ListView.
 * inflate creates the view tree and then calls bind, which either returns the binding or throws
 * when the list is missing.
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

public final class HistoryBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView lvHistory;

  private HistoryBinding(@NonNull ConstraintLayout rootView, @NonNull ListView lvHistory) {
    this.rootView = rootView;
    this.lvHistory = lvHistory;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach false; a given parent only shapes the layout parameters before the
    // optional addView.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lv_history;
      ListView lvHistory = ViewBindings.findChildViewById(rootView, id);
      if (lvHistory == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new HistoryBinding((ConstraintLayout) rootView, lvHistory);
    }
    // Reached only when lv_history is absent; the message then carries that id's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
