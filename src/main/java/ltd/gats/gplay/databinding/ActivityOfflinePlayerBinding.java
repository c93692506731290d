/*
 * Binds the offline player screen's layout to typed fields: inflate builds the view tree from
 * R.layout.activity_offline_player, bind finds each required child by id, and the private
 * constructor stores them, so callers reach views through final fields instead of repeated
 * findViewById calls. Calls run from inflate to bind to the constructor, or go straight to bind
 * when a view tree already exists. bind either returns a fully filled object or throws, so no
 * field of a returned instance is null. The root must be a ConstraintLayout, and all forty listed
 * ids must be present under it.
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
 * Final, and built only through bind, so an instance exists only when all forty child views were
 * found. Implementing ViewBinding lets generic code take the root through getRoot.
 */
public final class ActivityOfflinePlayerBinding implements ViewBinding {
    /**
     * Holds the view passed to bind, already cast to ConstraintLayout. It stays private and is
     * reached through getRoot, while the child views are public final fields that callers read
     * directly.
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
    public final ImageButton btnAspectRatio;

    @NonNull
    public final ImageButton btnBackward;

    @NonNull
    public final ImageButton btnForward;

    @NonNull
    public final ImageButton btnFullScreen;

    @NonNull
    public final ImageView btnGoBack;

    @NonNull
    public final ImageButton btnPiP;

    @NonNull
    public final ImageButton btnPlayPause;

    /**
     * The seven quality choices are typed as TextView rather than as buttons, so any click
     * handling is set on them as plain views; this binding only holds the references.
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

    /**
     * Declared with libVLC's VLCVideoLayout type so callers get it without a cast; bind finds it
     * like any other child.
     */
    @NonNull
    public final VLCVideoLayout vlcVideoLayout;

    /**
     * Private, and its only caller is bind, which passes arguments in the order the fields are
     * declared. The two lists must stay aligned: seventeen parameters are TextView, so a swapped
     * argument would still compile and silently bind the wrong view.
     */
    private ActivityOfflinePlayerBinding(@NonNull ConstraintLayout rootView,
        @NonNull LinearLayout announcementBanner, @NonNull TextView announcementBannerText,
        @NonNull ImageView appLogo, @NonNull ImageButton btnAspectRatio,
        @NonNull ImageButton btnBackward, @NonNull ImageButton btnForward,
        @NonNull ImageButton btnFullScreen, @NonNull ImageView btnGoBack,
        @NonNull ImageButton btnPiP, @NonNull ImageButton btnPlayPause,
        @NonNull TextView btnQuality1080p, @NonNull TextView btnQuality360p,
        @NonNull TextView btnQuality480p, @NonNull TextView btnQuality540p,
        @NonNull TextView btnQuality576p, @NonNull TextView btnQuality720p,
        @NonNull TextView btnQualityAuto, @NonNull ImageButton btnSubtitles,
        @NonNull ImageButton btnVolume, @NonNull LinearLayout channelSidebar,
        @NonNull ImageView favoriteIcon, @NonNull TextView moviePlot,
        @NonNull TextView playerDateTime, @NonNull TextView playerErrorMessage,
        @NonNull ProgressBar playerLoadingSpinner, @NonNull TextView playerMovieTitle,
        @NonNull LinearLayout playerRootLinear, @NonNull FrameLayout playerViewFrame,
        @NonNull LinearLayout qualitySelectionBar, @NonNull SeekBar seekBar,
        @NonNull LinearLayout speedContainer, @NonNull ImageView speedIcon,
        @NonNull TextView timeDuration, @NonNull TextView timePosition,
        @NonNull LinearLayout topBarLayout, @NonNull TextView topBarMovieTitle,
        @NonNull TextView txtCurrentQuality, @NonNull TextView txtInternetSpeed,
        @NonNull LinearLayout videoControlsBar, @NonNull VLCVideoLayout vlcVideoLayout) {
        // Plain assignments with no checks, because bind has already rejected every null view
        // before calling here.
        this.rootView = rootView;
        this.announcementBanner = announcementBanner;
        this.announcementBannerText = announcementBannerText;
        this.appLogo = appLogo;
        this.btnAspectRatio = btnAspectRatio;
        this.btnBackward = btnBackward;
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
     * Returns the exact view passed to bind, typed as ConstraintLayout rather than View, which
     * spares callers a cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Form with no parent: the tree is inflated detached, so the root gets no layout params built
     * from a container.
     */
    @NonNull
    public static ActivityOfflinePlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOfflinePlayerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build the root's layout params
        // from parent. It still returns the inflated root itself rather than parent, which bind
        // needs so it can cast that root to ConstraintLayout.
        View root = inflater.inflate(R.layout.activity_offline_player, parent, false);
        // Attaching is done by hand after inflation. parent must be non-null whenever
        // attachToParent is true, or the addView call throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attaching, so if a view is missing the exception is thrown after the
        // root has already been added to parent.
        return bind(root);
    }

    /**
     * Works on any existing tree, not only one from inflate. rootView must be a ConstraintLayout,
     * or the cast at the end throws ClassCastException, and only after all lookups have succeeded.
     */
    @NonNull
    public static ActivityOfflinePlayerBinding bind(@NonNull View rootView) {
        // Each lookup leaves the block with the id of the first missing view.
        int id;
        // Every break jumps past the constructor call to the throw below, carrying the failed id
        // in id. Only a run that finds all forty views reaches the return inside the block.
        missingId: {
            // Lookups run in alphabetical order of field names, so when several views are missing
            // only the first in that order is reported; for example, if btnPiP and seekBar are
            // both absent, the error names btnPiP.
            id = R.id.announcementBanner;
            // findChildViewById searches the tree under rootView and returns null, without
            // throwing, when no view has this id. The target type is inferred from the variable,
            // so a view of another class under this id throws ClassCastException here instead of
            // reaching the null check.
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

            // Last lookup. Only once it passes is every local non-null, which is what makes the
            // @NonNull fields hold.
            id = R.id.vlcVideoLayout;
            VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
            if (vlcVideoLayout == null) {
                break missingId;
            }

            // The cast happens here, after all ids were found, so a root of the wrong class is
            // reported as ClassCastException, not as a missing view.
            return new ActivityOfflinePlayerBinding((ConstraintLayout) rootView, announcementBanner,
                announcementBannerText, appLogo, btnAspectRatio, btnBackward, btnForward,
                btnFullScreen, btnGoBack, btnPiP, btnPlayPause, btnQuality1080p, btnQuality360p,
                btnQuality480p, btnQuality540p, btnQuality576p, btnQuality720p, btnQualityAuto,
                btnSubtitles, btnVolume, channelSidebar, favoriteIcon, moviePlot, playerDateTime,
                playerErrorMessage, playerLoadingSpinner, playerMovieTitle, playerRootLinear,
                playerViewFrame, qualitySelectionBar, seekBar, speedContainer, speedIcon,
                timeDuration, timePosition, topBarLayout, topBarMovieTitle, txtCurrentQuality,
                txtInternetSpeed, videoControlsBar, vlcVideoLayout);
        }
        // Reached only through a break. getResourceName turns the numeric id into a readable name
        // of the form package:id/entry, for example one ending in id/btnPiP, so the message shows
        // which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound object;
        // the message is the fixed prefix followed by that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
