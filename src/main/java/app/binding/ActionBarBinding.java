/*
 * View binding for the custom action bar: inflate or bind finds the four required children by id
 * once and keeps them as final fields, so screens reach them without repeated lookups. Only bind
 * constructs the object, through the private constructor, and only when every child exists.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.action_bar, the custom action-bar view: a back area with its arrow,
 * the title and a more button (hidden until a screen shows it). After bind, every field is
 * non-null.
 */
public final class ActionBarBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout backLayout;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView moreButton;

  private ActionBarBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout backLayout,
      @NonNull ImageView backButton, @NonNull TextView titleText, @NonNull ImageView moreButton) {
    this.rootView = rootView;
    this.backLayout = backLayout;
    this.backButton = backButton;
    this.titleText = titleText;
    this.moreButton = moreButton;
  }

  /**
   * The inflated layout's root, which contains every bound child.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not applied and it is not
   * attached anywhere.
   */
  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true. It is attached by hand so bind sees the
    // inflated root.
    View root = inflater.inflate(R.layout.action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout, or the cast throws. The first child not found stops binding
   * with a NullPointerException naming its id.
   */
  @NonNull
  public static ActionBarBinding bind(@NonNull View rootView) {
    // id always holds the id looked up last, so after a break it names the view that was missing.
    int id;
    // Each break leaves the labeled block and skips the return; falling out of the block means
    // binding failed.
    missingId: {
      id = R.id.ll_back;
      LinearLayout backLayout = ViewBindings.findChildViewById(rootView, id);
      if (backLayout == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded.
      return new ActionBarBinding((RelativeLayout) rootView, backLayout, backButton, titleText,
          moreButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, ending in
    // id/iv_more for the last child, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
