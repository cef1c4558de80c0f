/*
 * View binding for the browser-chooser body: bind finds the list and the four header views by id
 * and keeps them as final fields. It throws NullPointerException with the resource name of the
 * first one absent. inflate creates the views from R.layout.choose_browser_view and passes its
 * root to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.choose_browser_view: the browser list and the "don't ask again"
 * header (checkbox, its label, and the hint shown while it is ticked).
 */
public final class ChooseBrowserViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView browserList;

  @NonNull
  public final CheckBox filterCheckBox;

  @NonNull
  public final TextView filterGroup;

  @NonNull
  public final LinearLayout filterHeader;

  @NonNull
  public final TextView filterLabel;

  private ChooseBrowserViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView browserList, @NonNull CheckBox filterCheckBox,
      @NonNull TextView filterGroup, @NonNull LinearLayout filterHeader,
      @NonNull TextView filterLabel) {
    this.rootView = rootView;
    this.browserList = browserList;
    this.filterCheckBox = filterCheckBox;
    this.filterGroup = filterGroup;
    this.filterHeader = filterHeader;
    this.filterLabel = filterLabel;
  }

  /**
   * The ConstraintLayout root that contains all the bound views.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the root is neither attached nor given layout params from one.
   */
  @NonNull
  public static ChooseBrowserViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseBrowserViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params here; attaching happens below via addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.choose_browser_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseBrowserViewBinding bind(@NonNull View rootView) {
    // Lookups run list, checkbox, group, header, label; the first one not found ends the block
    // with id still set to it.
    int id;
    missingId: {
      id = R.id.browser_list;
      RecyclerView browserList = ViewBindings.findChildViewById(rootView, id);
      if (browserList == null) {
        break missingId;
      }

      id = R.id.filter_check_box;
      CheckBox filterCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (filterCheckBox == null) {
        break missingId;
      }

      id = R.id.filter_group;
      TextView filterGroup = ViewBindings.findChildViewById(rootView, id);
      if (filterGroup == null) {
        break missingId;
      }

      id = R.id.filter_header;
      LinearLayout filterHeader = ViewBindings.findChildViewById(rootView, id);
      if (filterHeader == null) {
        break missingId;
      }

      id = R.id.filter_label;
      TextView filterLabel = ViewBindings.findChildViewById(rootView, id);
      if (filterLabel == null) {
        break missingId;
      }

      // Reached only after all five lookups succeeded; the cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new ChooseBrowserViewBinding((ConstraintLayout) rootView, browserList,
          filterCheckBox, filterGroup, filterHeader, filterLabel);
    }
    // Resolves the numeric id to its package:type/entry name so the exception text says which view
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
