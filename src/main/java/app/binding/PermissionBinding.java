/*
 * Gives typed, final access to the views of the activity_permission layout under a RelativeLayout
 * root. inflate creates the layout and delegates to bind. bind looks up each required child in
 * order and stops at the first missing one, throwing with its resource name. When all are present
 * it returns a new immutable binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

public final class PermissionBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnPermission;

  @NonNull
  public final LinearLayout llPermission;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvStr1Per;

  @NonNull
  public final TextView tvStr2Per;

  private PermissionBinding(@NonNull RelativeLayout rootView, @NonNull Button btnPermission,
      @NonNull LinearLayout llPermission, @NonNull TextView tvClose, @NonNull TextView tvStr1Per,
      @NonNull TextView tvStr2Per) {
    this.rootView = rootView;
    this.btnPermission = btnPermission;
    this.llPermission = llPermission;
    this.tvClose = tvClose;
    this.tvStr1Per = tvStr1Per;
    this.tvStr2Per = tvStr2Per;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; a supplied parent only provides layout parameters, and
    // attaching happens below only when requested.
    View root = inflater.inflate(R.layout.activity_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id and then looks it up; a null result breaks out of this block with that id
    // still set, skipping the return.
    missingId: {
      id = R.id.btn_permission;
      // The found view is cast to Button on assignment, so a view of another class under this id
      // throws ClassCastException rather than taking the missing-id path.
      Button btnPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnPermission == null) {
        break missingId;
      }

      id = R.id.ll_permission;
      LinearLayout llPermission = ViewBindings.findChildViewById(rootView, id);
      if (llPermission == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_str1_per;
      TextView tvStr1Per = ViewBindings.findChildViewById(rootView, id);
      if (tvStr1Per == null) {
        break missingId;
      }

      id = R.id.tv_str2_per;
      TextView tvStr2Per = ViewBindings.findChildViewById(rootView, id);
      if (tvStr2Per == null) {
        break missingId;
      }

      // Lookups never include the root, so the RelativeLayout cast is the only check on the root
      // itself.
      return new PermissionBinding((RelativeLayout) rootView, btnPermission, llPermission, tvClose,
          tvStr1Per, tvStr2Per);
    }
    // For example, if tv_close is missing, the lookups of btn_permission and ll_permission
    // succeed, and the message then names tv_close.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
