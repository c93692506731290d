/*
 * Gives typed, null-checked access to the views of the activity_live layout, whose root must be a
 * ConstraintLayout. inflate builds the tree from that layout and passes its root to bind, or bind
 * is called on a tree inflated elsewhere. bind looks up eleven child views by id in a fixed order
 * and throws on the first one it cannot find, so an instance exists only when all were found.
 * Several ids, such as backIcon, leftPanel and categorySearchBox, are the same R.id constants that
 * ActivityDownloadsBinding uses, but each binding searches only under the root it was given.
 */
package ltd.gats.gplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ltd.gats.gplay.R;

/**
 * Created only through bind, since the constructor is private; each public field then refers to a
 * view that passed its lookup.
 */
public final class ActivityLiveBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final RecyclerView categoryRecyclerView;

  @NonNull
  public final EditText categorySearchBox;

  @NonNull
  public final RecyclerView channelRecyclerView;

  @NonNull
  public final EditText channelSearchBox;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout rightPanel;

  @NonNull
  public final ImageView searchButton;

  @NonNull
  public final TextView selectedCategoryTitle;

  @NonNull
  public final ImageView sortButton;

  /**
   * Stores its arguments in bind's order; with four ImageView, two RecyclerView, two EditText and
   * two LinearLayout parameters, a reordered call would still compile but fill the wrong fields.
   */
  private ActivityLiveBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backIcon,
      @NonNull RecyclerView categoryRecyclerView, @NonNull EditText categorySearchBox,
      @NonNull RecyclerView channelRecyclerView, @NonNull EditText channelSearchBox,
      @NonNull LinearLayout leftPanel, @NonNull ImageView logoImage,
      @NonNull LinearLayout rightPanel, @NonNull ImageView searchButton,
      @NonNull TextView selectedCategoryTitle, @NonNull ImageView sortButton) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.categoryRecyclerView = categoryRecyclerView;
    this.categorySearchBox = categorySearchBox;
    this.channelRecyclerView = channelRecyclerView;
    this.channelSearchBox = channelSearchBox;
    this.leftPanel = leftPanel;
    this.logoImage = logoImage;
    this.rightPanel = rightPanel;
    this.searchButton = searchButton;
    this.selectedCategoryTitle = selectedCategoryTitle;
    this.sortButton = sortButton;
  }

  /**
   * Returns the root as a ConstraintLayout so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no layout params are built from a parent and the root is attached
   * nowhere.
   */
  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the new root bind needs; attaching,
    // when asked for, is done by addView below.
    View root = inflater.inflate(R.layout.activity_live, parent, false);
    // Requires a non-null parent when true, or addView throws NullPointerException before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout holding all eleven ids; a lookup result of the wrong class
   * throws ClassCastException rather than being reported as missing.
   */
  @NonNull
  public static ActivityLiveBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in "id".
    int id;
    // Only a break leaves this block without returning, so the code after it runs just for a
    // missing view.
    missingId: {
      id = R.id.backIcon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = R.id.categoryRecyclerView;
      RecyclerView categoryRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (categoryRecyclerView == null) {
        break missingId;
      }

      id = R.id.categorySearchBox;
      EditText categorySearchBox = ViewBindings.findChildViewById(rootView, id);
      if (categorySearchBox == null) {
        break missingId;
      }

      id = R.id.channelRecyclerView;
      RecyclerView channelRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (channelRecyclerView == null) {
        break missingId;
      }

      id = R.id.channelSearchBox;
      EditText channelSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (channelSearchBox == null) {
        break missingId;
      }

      id = R.id.leftPanel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.selectedCategoryTitle;
      TextView selectedCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectedCategoryTitle == null) {
        break missingId;
      }

      // Example: if only sortButton is absent, the ten lookups before it succeed, the break fires
      // with id at R.id.sortButton, and the message names it even though every other view was
      // found.
      id = R.id.sortButton;
      ImageView sortButton = ViewBindings.findChildViewById(rootView, id);
      if (sortButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ConstraintLayout, after all
      // child lookups have passed.
      return new ActivityLiveBinding((ConstraintLayout) rootView, backIcon, categoryRecyclerView,
          categorySearchBox, channelRecyclerView, channelSearchBox, leftPanel, logoImage,
          rightPanel, searchButton, selectedCategoryTitle, sortButton);
    }
    // Converts the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so the failure surfaces at binding time without callers having to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
