/*
 * Gives typed, final references to the views of the movie player layout, so callers reach them
 * without their own lookups. Instances come from inflate, which builds
 * R.layout.activity_movie_player and passes its root to bind, or from bind called directly on a
 * tree inflated elsewhere. bind finds each required child by id. It stops at the first one absent
 * with a NullPointerException that names it; otherwise it hands all of them to the private
 * constructor. The root view must be a ConstraintLayout, because bind casts it when building the
 * instance.
 */
package ltd.gats.gplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ltd.gats.gplay.R;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Only bind creates instances, since the constructor is private, so every public field refers to a
 * view that was found under the same root when bind returned.
 */
public final class ActivityMoviePlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is typed as ConstraintLayout because bind casts
   * the view it is given to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout announcementBanner;

  @NonNull
  public final TextView announcementBannerText;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * One of two VLCVideoLayout fields; this one and vlcVideoLayout are found by separate ids, so
   * they are two distinct views in the tree.
   */
  @NonNull
  public final VLCVideoLayout bannerVlcVideoLayout;

  @NonNull
  public final ImageButton btnAspectRatio;

  @NonNull
  public final ImageButton btnBackward;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnFullScreen;

  /**
   * Declared as ImageView, unlike ImageButton fields such as btnPlayPause, so only ImageView
   * methods are available on it without a cast.
   */
  @NonNull
  public final ImageView btnGoBack;

  @NonNull
  public final ImageButton btnPiP;

  @NonNull
  public final ImageButton btnPlayPause;

  /**
   * The quality choices, btnQuality1080p through btnQualityAuto, are typed as TextView rather than
   * as buttons; they can still take click listeners, as any View can.
   */
  @NonNull
  public final TextView btnQuality1080p;

  @NonNull
  public final TextView btnQuality360p;

  @NonNull
  public final TextView btnQuality480p;

  @NonNull
  public final TextView btnQuality540p;

  @NonNull
  public final TextView btnQuality576p;

  @NonNull
  public final TextView btnQuality720p;

  @NonNull
  public final TextView btnQualityAuto;

  @NonNull
  public final ImageButton btnSubtitles;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final LinearLayout channelSidebar;

  @NonNull
  public final ImageView favoriteIcon;

  @NonNull
  public final TextView moviePlot;

  @NonNull
  public final TextView playerDateTime;

  @NonNull
  public final TextView playerErrorMessage;

  @NonNull
  public final ProgressBar playerLoadingSpinner;

  @NonNull
  public final TextView playerMovieTitle;

  @NonNull
  public final LinearLayout playerRootLinear;

  @NonNull
  public final FrameLayout playerViewFrame;

  @NonNull
  public final LinearLayout qualitySelectionBar;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final LinearLayout speedContainer;

  @NonNull
  public final ImageView speedIcon;

  @NonNull
  public final TextView timeDuration;

  @NonNull
  public final TextView timePosition;

  @NonNull
  public final LinearLayout topBarLayout;

  @NonNull
  public final TextView topBarMovieTitle;

  @NonNull
  public final TextView txtCurrentQuality;

  @NonNull
  public final TextView txtInternetSpeed;

  @NonNull
  public final LinearLayout videoControlsBar;

  @NonNull
  public final VLCVideoLayout vlcVideoLayout;

  private ActivityMoviePlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout announcementBanner, @NonNull TextView announcementBannerText,
      @NonNull ImageView appLogo, @NonNull FrameLayout bannerContainer,
      @NonNull VLCVideoLayout bannerVlcVideoLayout, @NonNull ImageButton btnAspectRatio,
      @NonNull ImageButton btnBackward, @NonNull ImageButton btnDownload,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnFullScreen,
      @NonNull ImageView btnGoBack, @NonNull ImageButton btnPiP,
      @NonNull ImageButton btnPlayPause, @NonNull TextView btnQuality1080p,
      @NonNull TextView btnQuality360p, @NonNull TextView btnQuality480p,
      @NonNull TextView btnQuality540p, @NonNull TextView btnQuality576p,
      @NonNull TextView btnQuality720p, @NonNull TextView btnQualityAuto,
      @NonNull ImageButton btnSubtitles, @NonNull ImageButton btnVolume,
      @NonNull LinearLayout channelSidebar, @NonNull ImageView favoriteIcon,
      @NonNull TextView moviePlot, @NonNull TextView playerDateTime,
      @NonNull TextView playerErrorMessage, @NonNull ProgressBar playerLoadingSpinner,
      @NonNull TextView playerMovieTitle, @NonNull LinearLayout playerRootLinear,
      @NonNull FrameLayout playerViewFrame, @NonNull LinearLayout qualitySelectionBar,
      @NonNull SeekBar seekBar, @NonNull LinearLayout speedContainer, @NonNull ImageView speedIcon,
      @NonNull TextView timeDuration, @NonNull TextView timePosition,
      @NonNull LinearLayout topBarLayout, @NonNull TextView topBarMovieTitle,
      @NonNull TextView txtCurrentQuality, @NonNull TextView txtInternetSpeed,
      @NonNull LinearLayout videoControlsBar, @NonNull VLCVideoLayout vlcVideoLayout) {
    this.rootView = rootView;
    this.announcementBanner = announcementBanner;
    this.announcementBannerText = announcementBannerText;
    this.appLogo = appLogo;
    this.bannerContainer = bannerContainer;
    this.bannerVlcVideoLayout = bannerVlcVideoLayout;
    this.btnAspectRatio = btnAspectRatio;
    this.btnBackward = btnBackward;
    this.btnDownload = btnDownload;
    this.btnForward = btnForward;
    this.btnFullScreen = btnFullScreen;
    this.btnGoBack = btnGoBack;
    this.btnPiP = btnPiP;
    this.btnPlayPause = btnPlayPause;
    this.btnQuality1080p = btnQuality1080p;
    this.btnQuality360p = btnQuality360p;
    this.btnQuality480p = btnQuality480p;
    this.btnQuality540p = btnQuality540p;
    this.btnQuality576p = btnQuality576p;
    this.btnQuality720p = btnQuality720p;
    this.btnQualityAuto = btnQualityAuto;
    this.btnSubtitles = btnSubtitles;
    this.btnVolume = btnVolume;
    this.channelSidebar = channelSidebar;
    this.favoriteIcon = favoriteIcon;
    this.moviePlot = moviePlot;
    this.playerDateTime = playerDateTime;
    this.playerErrorMessage = playerErrorMessage;
    this.playerLoadingSpinner = playerLoadingSpinner;
    this.playerMovieTitle = playerMovieTitle;
    this.playerRootLinear = playerRootLinear;
    this.playerViewFrame = playerViewFrame;
    this.qualitySelectionBar = qualitySelectionBar;
    this.seekBar = seekBar;
    this.speedContainer = speedContainer;
    this.speedIcon = speedIcon;
    this.timeDuration = timeDuration;
    this.timePosition = timePosition;
    this.topBarLayout = topBarLayout;
    this.topBarMovieTitle = topBarMovieTitle;
    this.txtCurrentQuality = txtCurrentQuality;
    this.txtInternetSpeed = txtInternetSpeed;
    this.videoControlsBar = videoControlsBar;
    this.vlcVideoLayout = vlcVideoLayout;
  }

  /**
   * Returns the view bind was given, the top of the tree that all fields belong to.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the inflated root gets no layout params from a parent
   * and the caller must attach it itself, for example as an activity's content view.
   */
  @NonNull
  public static ActivityMoviePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it in one step; when a parent is given, it supplies layout
   * params to the root even if attachToParent is false.
   */
  @NonNull
  public static ActivityMoviePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed to the inflater so that it returns the layout's own root, not the
    // parent; bind needs that root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_movie_player, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the attach, so if a required child is absent the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Nothing is inflated here; the tree can come from anywhere, as long as it holds children with
   * all the ids below and its root is a ConstraintLayout.
   */
  @NonNull
  public static ActivityMoviePlayerBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the id just tried,
    // which is how the code after the block learns what was missing. Falling through every check
    // to the return means all 43 views were found.
    missingId: {
      id = R.id.announcementBanner;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when none has the id. The result is cast to the declared type, so a view of another class
      // under this id throws ClassCastException instead.
      LinearLayout announcementBanner = ViewBindings.findChildViewById(rootView, id);
      if (announcementBanner == null) {
        break missingId;
      }

      id = R.id.announcementBannerText;
      TextView announcementBannerText = ViewBindings.findChildViewById(rootView, id);
      if (announcementBannerText == null) {
        break missingId;
      }

      // The order of checks decides only which id gets reported. If appLogo and seekBar were both
      // absent, the break here fires first, so the message names appLogo and seekBar is never
      // looked up.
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

      id = R.id.btnBackward;
      ImageButton btnBackward = ViewBindings.findChildViewById(rootView, id);
      if (btnBackward == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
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

      id = R.id.btnQuality1080p;
      TextView btnQuality1080p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality1080p == null) {
        break missingId;
      }

      id = R.id.btnQuality360p;
      TextView btnQuality360p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality360p == null) {
        break missingId;
      }

      id = R.id.btnQuality480p;
      TextView btnQuality480p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality480p == null) {
        break missingId;
      }

      id = R.id.btnQuality540p;
      TextView btnQuality540p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality540p == null) {
        break missingId;
      }

      id = R.id.btnQuality576p;
      TextView btnQuality576p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality576p == null) {
        break missingId;
      }

      id = R.id.btnQuality720p;
      TextView btnQuality720p = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality720p == null) {
        break missingId;
      }

      id = R.id.btnQualityAuto;
      TextView btnQualityAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnQualityAuto == null) {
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

      id = R.id.moviePlot;
      TextView moviePlot = ViewBindings.findChildViewById(rootView, id);
      if (moviePlot == null) {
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

      id = R.id.playerMovieTitle;
      TextView playerMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerMovieTitle == null) {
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

      id = R.id.qualitySelectionBar;
      LinearLayout qualitySelectionBar = ViewBindings.findChildViewById(rootView, id);
      if (qualitySelectionBar == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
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

      id = R.id.timeDuration;
      TextView timeDuration = ViewBindings.findChildViewById(rootView, id);
      if (timeDuration == null) {
        break missingId;
      }

      id = R.id.timePosition;
      TextView timePosition = ViewBindings.findChildViewById(rootView, id);
      if (timePosition == null) {
        break missingId;
      }

      id = R.id.topBarLayout;
      LinearLayout topBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (topBarLayout == null) {
        break missingId;
      }

      id = R.id.topBarMovieTitle;
      TextView topBarMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (topBarMovieTitle == null) {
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

      // Last check; once it passes, every local above is non-null.
      id = R.id.vlcVideoLayout;
      VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoLayout == null) {
        break missingId;
      }

      // The cast runs only after every child is found, so a root that is not a ConstraintLayout
      // fails with ClassCastException rather than with the missing-view message.
      return new ActivityMoviePlayerBinding((ConstraintLayout) rootView, announcementBanner,
          announcementBannerText, appLogo, bannerContainer, bannerVlcVideoLayout, btnAspectRatio,
          btnBackward, btnDownload, btnForward, btnFullScreen, btnGoBack, btnPiP, btnPlayPause,
          btnQuality1080p, btnQuality360p, btnQuality480p, btnQuality540p, btnQuality576p,
          btnQuality720p, btnQualityAuto, btnSubtitles, btnVolume, channelSidebar, favoriteIcon,
          moviePlot, playerDateTime, playerErrorMessage, playerLoadingSpinner, playerMovieTitle,
          playerRootLinear, playerViewFrame, qualitySelectionBar, seekBar, speedContainer,
          speedIcon, timeDuration, timePosition, topBarLayout, topBarMovieTitle, txtCurrentQuality,
          txtInternetSpeed, videoControlsBar, vlcVideoLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, for example one ending in id/seekBar when seekBar was the first
    // view missing, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a layout lacking a required id fails here at bind time
    // rather than at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
