/*
 * Binds the activity_tip layout. Its RelativeLayout root is exposed both through getRoot and as
 * tipLayout, alongside one required image. inflate creates the tree and calls bind, which throws
 * if the image is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

public final class TipBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout tipLayout;

  @NonNull
  public final ImageView ivTip;

  private TipBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout tipLayout,
      @NonNull ImageView ivTip) {
    this.rootView = rootView;
    this.tipLayout = tipLayout;
    this.ivTip = ivTip;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is false; a supplied parent only supplies layout parameters before the optional
    // addView.
    View root = inflater.inflate(R.layout.activity_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TipBinding bind(@NonNull View rootView) {
    int id;
    // The cast below runs before any lookup, so a root that is not a RelativeLayout fails with
    // ClassCastException even when iv_tip is present.
    missingId: {
      // The root view itself serves as the tip layout.
      RelativeLayout tipLayout = (RelativeLayout) rootView;

      id = R.id.iv_tip;
      // findChildViewById never matches the root, which is why tipLayout is taken from the root
      // directly instead of being looked up.
      ImageView ivTip = ViewBindings.findChildViewById(rootView, id);
      if (ivTip == null) {
        break missingId;
      }

      // rootView and tipLayout end up as the same object.
      return new TipBinding((RelativeLayout) rootView, tipLayout, ivTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
