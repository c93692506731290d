/*
 * Binds the twenty-three child views of the activity_main_menu layout, plus its ConstraintLayout
 * root, to final fields. Both inflate methods lead into bind. bind resolves every ID in the order
 * the fields are declared. It then either builds the binding through the private constructor or
 * throws, naming the first ID it failed to find. Construction happens only after all lookups
 * succeed, so every public field of a returned binding refers to a view found under that root. The
 * object holds no other state, and its fields cannot be reassigned after construction.
 */
package ltd.gats.gplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ltd.gats.gplay.R;

public final class ActivityMainMenuBinding implements ViewBinding {
  /**
   * Returned by getRoot; the cast in bind is what guarantees this is a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnDownloads;

  /**
   * Declared as CardView: if the layout has some other class under this ID, the typed assignment
   * in bind throws ClassCastException before the null check is reached.
   */
  @NonNull
  public final CardView btnLive;

  @NonNull
  public final ImageView btnLiveRefresh;

  @NonNull
  public final ImageView btnMovieRefresh;

  @NonNull
  public final CardView btnMovies;

  @NonNull
  public final ImageView btnNotificationBell;

  @NonNull
  public final CardView btnSeries;

  @NonNull
  public final ImageView btnSeriesRefresh;

  @NonNull
  public final LinearLayout cardsColumn;

  @NonNull
  public final ImageView gplayLogo;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final ImageView iconLive;

  @NonNull
  public final ImageView iconMovies;

  @NonNull
  public final ImageView iconSeries;

  /**
   * A nested ConstraintLayout distinct from rootView, since the lookup searches only below the
   * root, never the root itself.
   */
  @NonNull
  public final ConstraintLayout menuTilesGrid;

  @NonNull
  public final LinearLayout moviesCenter;

  @NonNull
  public final TextView notificationBadge;

  @NonNull
  public final LinearLayout seriesCenter;

  @NonNull
  public final TextView textLive;

  @NonNull
  public final TextView textMovies;

  @NonNull
  public final TextView textSeries;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView userInfo;

  /**
   * Performs no checks of its own and relies on bind having rejected null lookups; its parameter
   * order must match the argument order at the single call in bind.
   */
  private ActivityMainMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnDownloads, @NonNull CardView btnLive,
      @NonNull ImageView btnLiveRefresh, @NonNull ImageView btnMovieRefresh,
      @NonNull CardView btnMovies, @NonNull ImageView btnNotificationBell,
      @NonNull CardView btnSeries, @NonNull ImageView btnSeriesRefresh,
      @NonNull LinearLayout cardsColumn, @NonNull ImageView gplayLogo,
      @NonNull LinearLayout headerBar, @NonNull ImageView iconLive, @NonNull ImageView iconMovies,
      @NonNull ImageView iconSeries, @NonNull ConstraintLayout menuTilesGrid,
      @NonNull LinearLayout moviesCenter, @NonNull TextView notificationBadge,
      @NonNull LinearLayout seriesCenter, @NonNull TextView textLive, @NonNull TextView textMovies,
      @NonNull TextView textSeries, @NonNull TextView tvDateTime, @NonNull TextView userInfo) {
    this.rootView = rootView;
    this.btnDownloads = btnDownloads;
    this.btnLive = btnLive;
    this.btnLiveRefresh = btnLiveRefresh;
    this.btnMovieRefresh = btnMovieRefresh;
    this.btnMovies = btnMovies;
    this.btnNotificationBell = btnNotificationBell;
    this.btnSeries = btnSeries;
    this.btnSeriesRefresh = btnSeriesRefresh;
    this.cardsColumn = cardsColumn;
    this.gplayLogo = gplayLogo;
    this.headerBar = headerBar;
    this.iconLive = iconLive;
    this.iconMovies = iconMovies;
    this.iconSeries = iconSeries;
    this.menuTilesGrid = menuTilesGrid;
    this.moviesCenter = moviesCenter;
    this.notificationBadge = notificationBadge;
    this.seriesCenter = seriesCenter;
    this.textLive = textLive;
    this.textMovies = textMovies;
    this.textSeries = textSeries;
    this.tvDateTime = tvDateTime;
    this.userInfo = userInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false): the root is inflated without a container and
   * left detached.
   */
  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root even when a parent is given; the
    // parent then serves only to produce layout parameters.
    View root = inflater.inflate(R.layout.activity_main_menu, parent, false);
    // With attachToParent true, parent must not be null, because addView is called on it directly.
    // The root is added before bind runs, so if a lookup then fails, the root stays attached to
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can be called directly on a root inflated elsewhere; the root must be a ConstraintLayout that
   * contains all twenty-three IDs.
   */
  @NonNull
  public static ActivityMainMenuBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // IDs are checked in field declaration order, so with iconMovies and userInfo both absent,
    // only iconMovies, the thirteenth check, is reported.
    missingId: {
      id = R.id.btnDownloads;
      ImageView btnDownloads = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloads == null) {
        break missingId;
      }

      id = R.id.btnLive;
      CardView btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnLiveRefresh;
      ImageView btnLiveRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveRefresh == null) {
        break missingId;
      }

      id = R.id.btnMovieRefresh;
      ImageView btnMovieRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnMovieRefresh == null) {
        break missingId;
      }

      id = R.id.btnMovies;
      CardView btnMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnMovies == null) {
        break missingId;
      }

      id = R.id.btnNotificationBell;
      ImageView btnNotificationBell = ViewBindings.findChildViewById(rootView, id);
      if (btnNotificationBell == null) {
        break missingId;
      }

      id = R.id.btnSeries;
      CardView btnSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeries == null) {
        break missingId;
      }

      id = R.id.btnSeriesRefresh;
      ImageView btnSeriesRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesRefresh == null) {
        break missingId;
      }

      id = R.id.cardsColumn;
      LinearLayout cardsColumn = ViewBindings.findChildViewById(rootView, id);
      if (cardsColumn == null) {
        break missingId;
      }

      id = R.id.gplayLogo;
      ImageView gplayLogo = ViewBindings.findChildViewById(rootView, id);
      if (gplayLogo == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.iconLive;
      ImageView iconLive = ViewBindings.findChildViewById(rootView, id);
      if (iconLive == null) {
        break missingId;
      }

      id = R.id.iconMovies;
      ImageView iconMovies = ViewBindings.findChildViewById(rootView, id);
      if (iconMovies == null) {
        break missingId;
      }

      id = R.id.iconSeries;
      ImageView iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      id = R.id.menuTilesGrid;
      ConstraintLayout menuTilesGrid = ViewBindings.findChildViewById(rootView, id);
      if (menuTilesGrid == null) {
        break missingId;
      }

      id = R.id.moviesCenter;
      LinearLayout moviesCenter = ViewBindings.findChildViewById(rootView, id);
      if (moviesCenter == null) {
        break missingId;
      }

      // notificationBadge is required like every other view here: a layout without it makes bind
      // throw rather than leave the field null.
      id = R.id.notificationBadge;
      TextView notificationBadge = ViewBindings.findChildViewById(rootView, id);
      if (notificationBadge == null) {
        break missingId;
      }

      id = R.id.seriesCenter;
      LinearLayout seriesCenter = ViewBindings.findChildViewById(rootView, id);
      if (seriesCenter == null) {
        break missingId;
      }

      id = R.id.textLive;
      TextView textLive = ViewBindings.findChildViewById(rootView, id);
      if (textLive == null) {
        break missingId;
      }

      id = R.id.textMovies;
      TextView textMovies = ViewBindings.findChildViewById(rootView, id);
      if (textMovies == null) {
        break missingId;
      }

      id = R.id.textSeries;
      TextView textSeries = ViewBindings.findChildViewById(rootView, id);
      if (textSeries == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.userInfo;
      TextView userInfo = ViewBindings.findChildViewById(rootView, id);
      if (userInfo == null) {
        break missingId;
      }

      // The cast of rootView happens only after all lookups, so a ViewGroup root of another class
      // passes every lookup and then fails here with ClassCastException, not with the missing-view
      // message.
      return new ActivityMainMenuBinding((ConstraintLayout) rootView, btnDownloads, btnLive,
          btnLiveRefresh, btnMovieRefresh, btnMovies, btnNotificationBell, btnSeries,
          btnSeriesRefresh, cardsColumn, gplayLogo, headerBar, iconLive, iconMovies, iconSeries,
          menuTilesGrid, moviesCenter, notificationBadge, seriesCenter, textLive, textMovies,
          textSeries, tvDateTime, userInfo);
    }
    // getResourceName throws Resources.NotFoundException if the ID cannot be resolved, so building
    // the message can itself fail.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, so the error names the layout entry rather than
    // a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
