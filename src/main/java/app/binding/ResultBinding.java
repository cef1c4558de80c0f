/*
 * Holds typed references to the many views of the activity_result layout, whose root is a
 * RelativeLayout. inflate builds the layout and passes the root to bind. bind looks up every
 * required child in a fixed order and throws on the first missing id. When all lookups succeed,
 * the private constructor stores each view under a field name that often differs from its layout
 * id. As a result, callers use names such as toggleFormatButton, while the lookup uses ids such as
 * btn_beautify. All fields are final and set once.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.qrscan.R;

import androidx.viewbinding.ViewBindings;

public final class ResultBinding {
  /**
   * Private and returned by getRoot; bind casts the root to RelativeLayout before storing it.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Filled from the view with id btn_beautify, which is bound as a TextView, not a Button, so
   * Button-only methods are unavailable here.
   */
  @NonNull
  public final TextView toggleFormatButton;

  @NonNull
  public final Button extraButton;

  @NonNull
  public final Button installTmmsButton;

  @NonNull
  public final Button openButton;

  /**
   * Filled from container_message_result.
   */
  @NonNull
  public final RelativeLayout messageResultContainer;

  @NonNull
  public final FrameLayout flScannedContent;

  /**
   * Filled from iv_bitmap.
   */
  @NonNull
  public final ImageView bitmapImage;

  @NonNull
  public final ImageView resultImage;

  /**
   * Filled from iv_temp_promote_tmms_icon.
   */
  @NonNull
  public final ImageView tmmsIconImage;

  @NonNull
  public final LinearLayout llActionBar;

  /**
   * Filled from pb_result.
   */
  @NonNull
  public final ProgressBar resultProgress;

  @NonNull
  public final RelativeLayout menuLayout;

  /**
   * Filled from rl_temp_promote_tmms.
   */
  @NonNull
  public final RelativeLayout tmmsPromoteLayout;

  @NonNull
  public final TextView adContentText;

  @NonNull
  public final TextView adTitleText;

  /**
   * Filled from tv_close_ad; although named as a button, it is a TextView.
   */
  @NonNull
  public final TextView closePromoteButton;

  @NonNull
  public final TextView tvInstallAd;

  @NonNull
  public final TextView messageResultText;

  @NonNull
  public final TextView resultStatusText;

  @NonNull
  public final TextView scanOtherText;

  @NonNull
  public final TextView scanResultText;

  /**
   * Filled from v_gap; the View type accepts whatever class the layout uses there.
   */
  @NonNull
  public final View gapView;

  /**
   * Parameters keep the layout-derived names and the body maps each to its renamed field. When
   * adding a view, extend the constructor, the field list and bind together, keeping the argument
   * order identical.
   */
  private ResultBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnBeautify,
      @NonNull Button btnExtra, @NonNull Button btnInstallTmms, @NonNull Button btnOpen,
      @NonNull RelativeLayout containerMessageResult, @NonNull FrameLayout flScannedContent,
      @NonNull ImageView ivBitmap, @NonNull ImageView ivResult,
      @NonNull ImageView ivTempPromoteTmmsIcon, @NonNull LinearLayout llActionBar,
      @NonNull ProgressBar pbResult, @NonNull RelativeLayout rlMenu,
      @NonNull RelativeLayout rlTempPromoteTmms, @NonNull TextView tvAdContent,
      @NonNull TextView tvAdTitle, @NonNull TextView tvCloseAd, @NonNull TextView tvInstallAd,
      @NonNull TextView tvMessageResult, @NonNull TextView tvResultStatus,
      @NonNull TextView tvScanOther, @NonNull TextView tvScanResult, @NonNull View vGap) {
    this.rootView = rootView;
    this.toggleFormatButton = btnBeautify;
    this.extraButton = btnExtra;
    this.installTmmsButton = btnInstallTmms;
    this.openButton = btnOpen;
    this.messageResultContainer = containerMessageResult;
    this.flScannedContent = flScannedContent;
    this.bitmapImage = ivBitmap;
    this.resultImage = ivResult;
    this.tmmsIconImage = ivTempPromoteTmmsIcon;
    this.llActionBar = llActionBar;
    this.resultProgress = pbResult;
    this.menuLayout = rlMenu;
    this.tmmsPromoteLayout = rlTempPromoteTmms;
    this.adContentText = tvAdContent;
    this.adTitleText = tvAdTitle;
    this.closePromoteButton = tvCloseAd;
    this.tvInstallAd = tvInstallAd;
    this.messageResultText = tvMessageResult;
    this.resultStatusText = tvResultStatus;
    this.scanOtherText = tvScanOther;
    this.scanResultText = tvScanResult;
    this.gapView = vGap;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false; a supplied parent only shapes the layout parameters, and addView
    // below does any attaching.
    View root = inflater.inflate(R.layout.activity_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResultBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it identifies the one lookup that
    // returned null.
    missingId: {
      id = R.id.btn_beautify;
      // The lookup result is cast to TextView; a view under btn_beautify that is not a TextView
      // throws ClassCastException instead of breaking out.
      TextView btnBeautify = ViewBindings.findChildViewById(rootView, id);
      if (btnBeautify == null) {
        break missingId;
      }

      id = R.id.btn_extra;
      Button btnExtra = ViewBindings.findChildViewById(rootView, id);
      if (btnExtra == null) {
        break missingId;
      }

      id = R.id.btn_install_tmms;
      Button btnInstallTmms = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallTmms == null) {
        break missingId;
      }

      id = R.id.btn_open;
      Button btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.container_message_result;
      RelativeLayout containerMessageResult = ViewBindings.findChildViewById(rootView, id);
      if (containerMessageResult == null) {
        break missingId;
      }

      id = R.id.fl_scanned_content;
      FrameLayout flScannedContent = ViewBindings.findChildViewById(rootView, id);
      if (flScannedContent == null) {
        break missingId;
      }

      // Lookups run in order, so if both iv_bitmap and pb_result are missing, only iv_bitmap
      // appears in the message.
      id = R.id.iv_bitmap;
      ImageView ivBitmap = ViewBindings.findChildViewById(rootView, id);
      if (ivBitmap == null) {
        break missingId;
      }

      id = R.id.iv_result;
      ImageView ivResult = ViewBindings.findChildViewById(rootView, id);
      if (ivResult == null) {
        break missingId;
      }

      id = R.id.iv_temp_promote_tmms_icon;
      ImageView ivTempPromoteTmmsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTempPromoteTmmsIcon == null) {
        break missingId;
      }

      id = R.id.ll_action_bar;
      LinearLayout llActionBar = ViewBindings.findChildViewById(rootView, id);
      if (llActionBar == null) {
        break missingId;
      }

      id = R.id.pb_result;
      ProgressBar pbResult = ViewBindings.findChildViewById(rootView, id);
      if (pbResult == null) {
        break missingId;
      }

      id = R.id.rl_menu;
      RelativeLayout rlMenu = ViewBindings.findChildViewById(rootView, id);
      if (rlMenu == null) {
        break missingId;
      }

      id = R.id.rl_temp_promote_tmms;
      RelativeLayout rlTempPromoteTmms = ViewBindings.findChildViewById(rootView, id);
      if (rlTempPromoteTmms == null) {
        break missingId;
      }

      id = R.id.tv_ad_content;
      TextView tvAdContent = ViewBindings.findChildViewById(rootView, id);
      if (tvAdContent == null) {
        break missingId;
      }

      id = R.id.tv_ad_title;
      TextView tvAdTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAdTitle == null) {
        break missingId;
      }

      id = R.id.tv_close_ad;
      TextView tvCloseAd = ViewBindings.findChildViewById(rootView, id);
      if (tvCloseAd == null) {
        break missingId;
      }

      id = R.id.tv_install_ad;
      TextView tvInstallAd = ViewBindings.findChildViewById(rootView, id);
      if (tvInstallAd == null) {
        break missingId;
      }

      id = R.id.tv_message_result;
      TextView tvMessageResult = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageResult == null) {
        break missingId;
      }

      id = R.id.tv_result_status;
      TextView tvResultStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvResultStatus == null) {
        break missingId;
      }

      id = R.id.tv_scan_other;
      TextView tvScanOther = ViewBindings.findChildViewById(rootView, id);
      if (tvScanOther == null) {
        break missingId;
      }

      id = R.id.tv_scan_result;
      TextView tvScanResult = ViewBindings.findChildViewById(rootView, id);
      if (tvScanResult == null) {
        break missingId;
      }

      id = R.id.v_gap;
      // Any view type fits a View field, so only a missing view can fail this step.
      View vGap = ViewBindings.findChildViewById(rootView, id);
      if (vGap == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many share types, such as
      // the TextViews and RelativeLayouts, so a swap still compiles but binds the wrong views.
      return new ResultBinding((RelativeLayout) rootView, btnBeautify, btnExtra, btnInstallTmms,
          btnOpen, containerMessageResult, flScannedContent, ivBitmap, ivResult,
          ivTempPromoteTmmsIcon, llActionBar, pbResult, rlMenu, rlTempPromoteTmms, tvAdContent,
          tvAdTitle, tvCloseAd, tvInstallAd, tvMessageResult, tvResultStatus, tvScanOther,
          tvScanResult, vGap);
    }
    // Turns the numeric id into its full resource name, ending for example in id/tv_scan_other, so
    // the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
