/*
 * Gives typed, null-checked access to the views of the activity_channel_player layout, whose root
 * must be a ConstraintLayout. Either inflate builds the view tree from that layout and hands its
 * root to bind, or bind is called on a tree that was inflated elsewhere. bind looks up 31 child
 * views by id in one fixed order, stops at the first one it cannot find and throws with that id's
 * resource name, so an instance exists only when every lookup succeeded. The instance then exposes
 * those views as public final fields and the root through getRoot.
 */
package ltd.gats.gplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;

import ltd.gats.gplay.R;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * As a ViewBinding its one required method is getRoot; the constructor is private, so bind is the
 * only way to get an instance and every field below has already passed its null check.
 */
public final class ActivityChannelPlayerBinding implements ViewBinding {
  /**
   * The same object bind received, cast to ConstraintLayout and kept private so it is read only
   * through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * An ExoPlayer PlayerView, while bannerVlcVideoLayout further down is a libVLC VLCVideoLayout,
   * so the layout carries surfaces for two player libraries; this binding only finds the views and
   * attaches no player to either.
   */
  @NonNull
  public final PlayerView actualPlayerView;

  @NonNull
  public final LinearLayout announcementBanner;

  @NonNull
  public final TextView announcementBannerText;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final VLCVideoLayout bannerVlcVideoLayout;

  @NonNull
  public final ImageButton btnAspectRatio;

  @NonNull
  public final ImageButton btnFullScreen;

  /**
   * Typed ImageView, not ImageButton like the other btn fields, and it must stay so while the
   * layout's view is a plain ImageView, because bind casts each lookup to the field's type and a
   * wider expectation would throw ClassCastException there.
   */
  @NonNull
  public final ImageView btnGoBack;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPiP;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrev;

  @NonNull
  public final ImageButton btnSubtitles;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final RecyclerView channelListRecycler;

  @NonNull
  public final LinearLayout channelSidebar;

  @NonNull
  public final ImageView favoriteIcon;

  @NonNull
  public final TextView playerChannelTitle;

  @NonNull
  public final TextView playerDateTime;

  @NonNull
  public final TextView playerErrorMessage;

  @NonNull
  public final ProgressBar playerLoadingSpinner;

  @NonNull
  public final LinearLayout playerRootLinear;

  @NonNull
  public final FrameLayout playerViewFrame;

  @NonNull
  public final EditText searchChannelBox;

  @NonNull
  public final LinearLayout speedContainer;

  @NonNull
  public final ImageView speedIcon;

  @NonNull
  public final LinearLayout topBarLayout;

  @NonNull
  public final TextView txtCurrentQuality;

  @NonNull
  public final TextView txtInternetSpeed;

  @NonNull
  public final LinearLayout videoControlsBar;

  /**
   * Only stores its arguments, in the order bind passes them; many neighbouring parameters share a
   * type (ImageButton, TextView, LinearLayout), so a swapped pair would still compile and put the
   * wrong view in a field.
   */
  private ActivityChannelPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayerView actualPlayerView, @NonNull LinearLayout announcementBanner,
      @NonNull TextView announcementBannerText, @NonNull ImageView appLogo,
      @NonNull FrameLayout bannerContainer, @NonNull VLCVideoLayout bannerVlcVideoLayout,
      @NonNull ImageButton btnAspectRatio, @NonNull ImageButton btnFullScreen,
      @NonNull ImageView btnGoBack, @NonNull ImageButton btnNext, @NonNull ImageButton btnPiP,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPrev,
      @NonNull ImageButton btnSubtitles, @NonNull ImageButton btnVolume,
      @NonNull RecyclerView channelListRecycler, @NonNull LinearLayout channelSidebar,
      @NonNull ImageView favoriteIcon, @NonNull TextView playerChannelTitle,
      @NonNull TextView playerDateTime, @NonNull TextView playerErrorMessage,
      @NonNull ProgressBar playerLoadingSpinner, @NonNull LinearLayout playerRootLinear,
      @NonNull FrameLayout playerViewFrame, @NonNull EditText searchChannelBox,
      @NonNull LinearLayout speedContainer, @NonNull ImageView speedIcon,
      @NonNull LinearLayout topBarLayout, @NonNull TextView txtCurrentQuality,
      @NonNull TextView txtInternetSpeed, @NonNull LinearLayout videoControlsBar) {
    this.rootView = rootView;
    this.actualPlayerView = actualPlayerView;
    this.announcementBanner = announcementBanner;
    this.announcementBannerText = announcementBannerText;
    this.appLogo = appLogo;
    this.bannerContainer = bannerContainer;
    this.bannerVlcVideoLayout = bannerVlcVideoLayout;
    this.btnAspectRatio = btnAspectRatio;
    this.btnFullScreen = btnFullScreen;
    this.btnGoBack = btnGoBack;
    this.btnNext = btnNext;
    this.btnPiP = btnPiP;
    this.btnPlayPause = btnPlayPause;
    this.btnPrev = btnPrev;
    this.btnSubtitles = btnSubtitles;
    this.btnVolume = btnVolume;
    this.channelListRecycler = channelListRecycler;
    this.channelSidebar = channelSidebar;
    this.favoriteIcon = favoriteIcon;
    this.playerChannelTitle = playerChannelTitle;
    this.playerDateTime = playerDateTime;
    this.playerErrorMessage = playerErrorMessage;
    this.playerLoadingSpinner = playerLoadingSpinner;
    this.playerRootLinear = playerRootLinear;
    this.playerViewFrame = playerViewFrame;
    this.searchChannelBox = searchChannelBox;
    this.speedContainer = speedContainer;
    this.speedIcon = speedIcon;
    this.topBarLayout = topBarLayout;
    this.txtCurrentQuality = txtCurrentQuality;
    this.txtInternetSpeed = txtInternetSpeed;
    this.videoControlsBar = videoControlsBar;
  }

  /**
   * Returns the root under its narrower ConstraintLayout type, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no parent to build layout params
   * from and the view is attached nowhere.
   */
  @NonNull
  public static ActivityChannelPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChannelPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below: passing parent still
    // lets the inflater build layout params from it, while inflating with attach true would return
    // parent instead of the new root that bind needs.
    View root = inflater.inflate(R.layout.activity_channel_player, parent, false);
    // attachToParent true needs a non-null parent; with null, parent.addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout holding every id looked up below; any missing view or
   * wrong view class makes bind throw instead of returning a partial binding.
   */
  @NonNull
  public static ActivityChannelPlayerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in "id".
    int id;
    // A plain break skips the constructor call, so code after this block runs only when some
    // lookup failed and the return inside it is reached only after all 31 checks pass.
    missingId: {
      id = R.id.actualPlayerView;
      // findChildViewById is generic, so its result is cast to the local's declared type; a view
      // with the right id but an incompatible class throws ClassCastException here rather than
      // being reported as missing.
      PlayerView actualPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (actualPlayerView == null) {
        break missingId;
      }

      id = R.id.announcementBanner;
      LinearLayout announcementBanner = ViewBindings.findChildViewById(rootView, id);
      if (announcementBanner == null) {
        break missingId;
      }

      id = R.id.announcementBannerText;
      TextView announcementBannerText = ViewBindings.findChildViewById(rootView, id);
      if (announcementBannerText == null) {
        break missingId;
      }

      id = R.id.appLogo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.bannerVlcVideoLayout;
      VLCVideoLayout bannerVlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (bannerVlcVideoLayout == null) {
        break missingId;
      }

      id = R.id.btnAspectRatio;
      ImageButton btnAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (btnAspectRatio == null) {
        break missingId;
      }

      id = R.id.btnFullScreen;
      ImageButton btnFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullScreen == null) {
        break missingId;
      }

      id = R.id.btnGoBack;
      ImageView btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }

      // Example: if the layout lacked btnNext, the nine lookups before it would succeed, id would
      // hold R.id.btnNext when the break fires, and the message would name it; btnPiP and the
      // later views are never looked up, so only the first missing view is reported.
      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPiP;
      ImageButton btnPiP = ViewBindings.findChildViewById(rootView, id);
      if (btnPiP == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      ImageButton btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.channelListRecycler;
      RecyclerView channelListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (channelListRecycler == null) {
        break missingId;
      }

      id = R.id.channelSidebar;
      LinearLayout channelSidebar = ViewBindings.findChildViewById(rootView, id);
      if (channelSidebar == null) {
        break missingId;
      }

      id = R.id.favoriteIcon;
      ImageView favoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (favoriteIcon == null) {
        break missingId;
      }

      id = R.id.playerChannelTitle;
      TextView playerChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerChannelTitle == null) {
        break missingId;
      }

      id = R.id.playerDateTime;
      TextView playerDateTime = ViewBindings.findChildViewById(rootView, id);
      if (playerDateTime == null) {
        break missingId;
      }

      id = R.id.playerErrorMessage;
      TextView playerErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorMessage == null) {
        break missingId;
      }

      id = R.id.playerLoadingSpinner;
      ProgressBar playerLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (playerLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.playerRootLinear;
      LinearLayout playerRootLinear = ViewBindings.findChildViewById(rootView, id);
      if (playerRootLinear == null) {
        break missingId;
      }

      id = R.id.playerViewFrame;
      FrameLayout playerViewFrame = ViewBindings.findChildViewById(rootView, id);
      if (playerViewFrame == null) {
        break missingId;
      }

      id = R.id.searchChannelBox;
      EditText searchChannelBox = ViewBindings.findChildViewById(rootView, id);
      if (searchChannelBox == null) {
        break missingId;
      }

      id = R.id.speedContainer;
      LinearLayout speedContainer = ViewBindings.findChildViewById(rootView, id);
      if (speedContainer == null) {
        break missingId;
      }

      id = R.id.speedIcon;
      ImageView speedIcon = ViewBindings.findChildViewById(rootView, id);
      if (speedIcon == null) {
        break missingId;
      }

      id = R.id.topBarLayout;
      LinearLayout topBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (topBarLayout == null) {
        break missingId;
      }

      id = R.id.txtCurrentQuality;
      TextView txtCurrentQuality = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentQuality == null) {
        break missingId;
      }

      id = R.id.txtInternetSpeed;
      TextView txtInternetSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtInternetSpeed == null) {
        break missingId;
      }

      id = R.id.videoControlsBar;
      LinearLayout videoControlsBar = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsBar == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout; any other root type throws
      // ClassCastException here even after every child lookup passed.
      return new ActivityChannelPlayerBinding((ConstraintLayout) rootView, actualPlayerView,
          announcementBanner, announcementBannerText, appLogo, bannerContainer,
          bannerVlcVideoLayout, btnAspectRatio, btnFullScreen, btnGoBack, btnNext, btnPiP,
          btnPlayPause, btnPrev, btnSubtitles, btnVolume, channelListRecycler, channelSidebar,
          favoriteIcon, playerChannelTitle, playerDateTime, playerErrorMessage,
          playerLoadingSpinner, playerRootLinear, playerViewFrame, searchChannelBox, speedContainer,
          speedIcon, topBarLayout, txtCurrentQuality, txtInternetSpeed, videoControlsBar);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view instead of an integer; an id unknown to these resources makes it throw
    // Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; a layout that does not match fails
    // when the binding is created instead of later through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
