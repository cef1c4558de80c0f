/*
 * Gives typed, final access to the views of the activity_eula layout, whose root is a ScrollView.
 * inflate creates the layout, optionally adds it to a parent, and then hands the root to bind.
 * bind resolves every required child in a set order. It builds the binding only when all are
 * found; otherwise it throws, naming the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

public final class EulaBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAcceptEula;

  @NonNull
  public final LinearLayout llActionBar;

  @NonNull
  public final RelativeLayout rlMenu;

  @NonNull
  public final TextView tvDcn;

  @NonNull
  public final TextView tvLicenseAgreement;

  @NonNull
  public final TextView tvPrivacy;

  private EulaBinding(@NonNull ScrollView rootView, @NonNull Button btnAcceptEula,
      @NonNull LinearLayout llActionBar, @NonNull RelativeLayout rlMenu, @NonNull TextView tvDcn,
      @NonNull TextView tvLicenseAgreement, @NonNull TextView tvPrivacy) {
    this.rootView = rootView;
    this.btnAcceptEula = btnAcceptEula;
    this.llActionBar = llActionBar;
    this.rlMenu = rlMenu;
    this.tvDcn = tvDcn;
    this.tvLicenseAgreement = tvLicenseAgreement;
    this.tvPrivacy = tvPrivacy;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EulaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EulaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only for layout parameters. Attaching happens in the explicit addView
    // call, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_eula, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EulaBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup; on a break it therefore holds exactly the id whose
    // lookup returned null.
    missingId: {
      id = R.id.btn_accept_eula;
      Button btnAcceptEula = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptEula == null) {
        break missingId;
      }

      id = R.id.ll_action_bar;
      LinearLayout llActionBar = ViewBindings.findChildViewById(rootView, id);
      if (llActionBar == null) {
        break missingId;
      }

      id = R.id.rl_menu;
      RelativeLayout rlMenu = ViewBindings.findChildViewById(rootView, id);
      if (rlMenu == null) {
        break missingId;
      }

      id = R.id.tv_dcn;
      TextView tvDcn = ViewBindings.findChildViewById(rootView, id);
      if (tvDcn == null) {
        break missingId;
      }

      id = R.id.tv_license_agreement;
      TextView tvLicenseAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvLicenseAgreement == null) {
        break missingId;
      }

      id = R.id.tv_privacy;
      TextView tvPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacy == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException after all lookups
      // have already succeeded.
      return new EulaBinding((ScrollView) rootView, btnAcceptEula, llActionBar, rlMenu, tvDcn,
          tvLicenseAgreement, tvPrivacy);
    }
    // For example, a layout without tv_privacy passes the first five checks and then throws with a
    // message that ends in the resource name id/tv_privacy.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
