/*
 * View binding for the scan screen's layout: inflate turns R.layout.activity_barcode_capture into
 * views, and bind looks up the eleven required children by id, failing on the first absent one.
 * Only then does it hand them to the private constructor. The result exposes the top bar, the
 * flash toggle and its icon, the pick-image and settings buttons, the two scan-line images, and
 * the promote banner with its text and close button, all as final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.activity_barcode_capture that the scan screen binds. After bind,
 * every field is non-null.
 */
public final class ActivityBarcodeCaptureBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout flashButton;

  @NonNull
  public final ImageView flashIcon;

  @NonNull
  public final Button pickImageButton;

  @NonNull
  public final Button promoteButton;

  @NonNull
  public final ImageView promoteCloseButton;

  @NonNull
  public final RelativeLayout promoteLayout;

  @NonNull
  public final TextView promoteText;

  @NonNull
  public final ImageView scanLineDown;

  @NonNull
  public final ImageView scanLineUp;

  @NonNull
  public final TextView settingsButton;

  @NonNull
  public final RelativeLayout topBar;

  /**
   * Private: instances come only from bind after every lookup succeeded, so no field is ever null.
   */
  private ActivityBarcodeCaptureBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout flashButton, @NonNull ImageView flashIcon,
      @NonNull Button pickImageButton, @NonNull Button promoteButton,
      @NonNull ImageView promoteCloseButton, @NonNull RelativeLayout promoteLayout,
      @NonNull TextView promoteText, @NonNull ImageView scanLineDown,
      @NonNull ImageView scanLineUp, @NonNull TextView settingsButton,
      @NonNull RelativeLayout topBar) {
    this.rootView = rootView;
    this.flashButton = flashButton;
    this.flashIcon = flashIcon;
    this.pickImageButton = pickImageButton;
    this.promoteButton = promoteButton;
    this.promoteCloseButton = promoteCloseButton;
    this.promoteLayout = promoteLayout;
    this.promoteText = promoteText;
    this.scanLineDown = scanLineDown;
    this.scanLineUp = scanLineUp;
    this.settingsButton = settingsButton;
    this.topBar = topBar;
  }

  /**
   * The root RelativeLayout that holds every bound child; this is the view the screen shows.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument inflate with no parent; the root's layout_ attributes are then not
   * applied, since there is no parent to read them against.
   */
  @NonNull
  public static ActivityBarcodeCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that bind receives the inflated root. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_barcode_capture, parent, false);
    // Because parent was passed to inflate, the root already carries layout params generated from
    // it, and addView uses those.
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
  public static ActivityBarcodeCaptureBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; the failure path after the block reads it to name
    // the missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several children are missing only the first one in
      // this order is reported.
      id = R.id.flash_button;
      // Each lookup searches the whole tree under the root, so a child's position in the layout
      // does not matter, only its id.
      LinearLayout flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flash_icon;
      ImageView flashIcon = ViewBindings.findChildViewById(rootView, id);
      if (flashIcon == null) {
        break missingId;
      }

      id = R.id.pick_image_button;
      Button pickImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pickImageButton == null) {
        break missingId;
      }

      id = R.id.promote_button;
      Button promoteButton = ViewBindings.findChildViewById(rootView, id);
      if (promoteButton == null) {
        break missingId;
      }

      id = R.id.promote_close_button;
      ImageView promoteCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (promoteCloseButton == null) {
        break missingId;
      }

      id = R.id.promote_layout;
      RelativeLayout promoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (promoteLayout == null) {
        break missingId;
      }

      id = R.id.promote_text;
      TextView promoteText = ViewBindings.findChildViewById(rootView, id);
      if (promoteText == null) {
        break missingId;
      }

      id = R.id.scan_line_down;
      ImageView scanLineDown = ViewBindings.findChildViewById(rootView, id);
      if (scanLineDown == null) {
        break missingId;
      }

      id = R.id.scan_line_up;
      ImageView scanLineUp = ViewBindings.findChildViewById(rootView, id);
      if (scanLineUp == null) {
        break missingId;
      }

      id = R.id.settings_button;
      TextView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // All eleven children were found; the root itself is never looked up, only cast.
      return new ActivityBarcodeCaptureBinding((RelativeLayout) rootView, flashButton, flashIcon,
          pickImageButton, promoteButton, promoteCloseButton, promoteLayout, promoteText,
          scanLineDown, scanLineUp, settingsButton, topBar);
    }
    // A layout without top_bar, for example, fails with "Missing required view with ID: " followed
    // by the full resource name ending in id/top_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
