/*
 * Holds typed references to the views of the activity_about layout so callers can reach them
 * without their own lookups. inflate builds that layout and passes its root to bind. bind looks up
 * each required child in a fixed order and either returns a fully populated instance or throws on
 * the first id it cannot find. Every field is final and set once by the private constructor, so
 * instances come only from inflate or bind.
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

public final class AboutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivTmLogo;

  @NonNull
  public final LinearLayout llAbout;

  @NonNull
  public final TextView tvDcn;

  @NonNull
  public final TextView tvOpenEula;

  @NonNull
  public final TextView tvOpenPrivacy;

  @NonNull
  public final TextView tvOpenSsl;

  @NonNull
  public final TextView tvProductName;

  @NonNull
  public final TextView tvProductVersion;

  private AboutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivTmLogo,
      @NonNull LinearLayout llAbout, @NonNull TextView tvDcn, @NonNull TextView tvOpenEula,
      @NonNull TextView tvOpenPrivacy, @NonNull TextView tvOpenSsl,
      @NonNull TextView tvProductName, @NonNull TextView tvProductVersion) {
    this.rootView = rootView;
    this.ivTmLogo = ivTmLogo;
    this.llAbout = llAbout;
    this.tvDcn = tvDcn;
    this.tvOpenEula = tvOpenEula;
    this.tvOpenPrivacy = tvOpenPrivacy;
    this.tvOpenSsl = tvOpenSsl;
    this.tvProductName = tvProductName;
    this.tvProductVersion = tvProductVersion;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated with attach false, so a non-null parent only supplies layout parameters; the
    // addView call below does any attaching.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that failed,
    // so the code after the block can name it; a complete run returns from inside the block.
    missingId: {
      id = R.id.iv_tm_logo;
      // findChildViewById searches below the root's children, never the root itself, and returns
      // null when nothing matches. The result is cast to the declared type, so a view of another
      // class throws ClassCastException instead of breaking out.
      ImageView ivTmLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTmLogo == null) {
        break missingId;
      }

      id = R.id.ll_about;
      LinearLayout llAbout = ViewBindings.findChildViewById(rootView, id);
      if (llAbout == null) {
        break missingId;
      }

      id = R.id.tv_dcn;
      TextView tvDcn = ViewBindings.findChildViewById(rootView, id);
      if (tvDcn == null) {
        break missingId;
      }

      id = R.id.tv_open_eula;
      TextView tvOpenEula = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenEula == null) {
        break missingId;
      }

      id = R.id.tv_open_privacy;
      TextView tvOpenPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenPrivacy == null) {
        break missingId;
      }

      id = R.id.tv_open_ssl;
      TextView tvOpenSsl = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenSsl == null) {
        break missingId;
      }

      id = R.id.tv_product_name;
      TextView tvProductName = ViewBindings.findChildViewById(rootView, id);
      if (tvProductName == null) {
        break missingId;
      }

      id = R.id.tv_product_version;
      TextView tvProductVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvProductVersion == null) {
        break missingId;
      }

      return new AboutBinding((RelativeLayout) rootView, ivTmLogo, llAbout, tvDcn, tvOpenEula,
          tvOpenPrivacy, tvOpenSsl, tvProductName, tvProductVersion);
    }
    // Lookups run in order, so if both tv_dcn and tv_open_ssl are absent, the message names only
    // tv_dcn, by its full resource name ending in id/tv_dcn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
