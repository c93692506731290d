/*
 * Gives typed, null-checked access to the views of the activity_downloads layout, whose root must
 * be a ConstraintLayout. inflate builds the tree from that layout and passes its root to bind, or
 * bind is called on a tree inflated elsewhere. bind looks up nine child views by id in a fixed
 * order, throws naming the first id it cannot find, and otherwise returns an instance whose public
 * final fields hold the views and whose getRoot returns the root.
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
 * Only bind calls the private constructor, so every field of an instance refers to a view that was
 * found.
 */
public final class ActivityDownloadsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final RecyclerView categoryRecyclerView;

  @NonNull
  public final EditText categorySearchBox;

  @NonNull
  public final TextView downloadsLastUpdated;

  @NonNull
  public final RecyclerView downloadsRecyclerView;

  @NonNull
  public final TextView downloadsTitle;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout rightPanel;

  /**
   * Stores its arguments in bind's order; the two RecyclerView, two ImageView, two TextView and
   * two LinearLayout parameters could be swapped without a compile error, so that order must match
   * the field each argument is meant for.
   */
  private ActivityDownloadsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backIcon,
      @NonNull RecyclerView categoryRecyclerView, @NonNull EditText categorySearchBox,
      @NonNull TextView downloadsLastUpdated, @NonNull RecyclerView downloadsRecyclerView,
      @NonNull TextView downloadsTitle, @NonNull LinearLayout leftPanel,
      @NonNull ImageView logoImage, @NonNull LinearLayout rightPanel) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.categoryRecyclerView = categoryRecyclerView;
    this.categorySearchBox = categorySearchBox;
    this.downloadsLastUpdated = downloadsLastUpdated;
    this.downloadsRecyclerView = downloadsRecyclerView;
    this.downloadsTitle = downloadsTitle;
    this.leftPanel = leftPanel;
    this.logoImage = logoImage;
    this.rightPanel = rightPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so the inflater returns the new root for bind,
    // while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_downloads, parent, false);
    // A true flag with a null parent fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in "id".
    int id;
    // Control reaches the code after this block only through a break, that is only when a lookup
    // returned null.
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

      // Example: without categorySearchBox, backIcon and categoryRecyclerView are found, the break
      // leaves id at R.id.categorySearchBox, and the six later ids are never looked up.
      id = R.id.categorySearchBox;
      EditText categorySearchBox = ViewBindings.findChildViewById(rootView, id);
      if (categorySearchBox == null) {
        break missingId;
      }

      id = R.id.downloadsLastUpdated;
      TextView downloadsLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (downloadsLastUpdated == null) {
        break missingId;
      }

      id = R.id.downloadsRecyclerView;
      RecyclerView downloadsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (downloadsRecyclerView == null) {
        break missingId;
      }

      id = R.id.downloadsTitle;
      TextView downloadsTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadsTitle == null) {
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

      // Throws ClassCastException if the root is not a ConstraintLayout, even though every child
      // was found.
      return new ActivityDownloadsBinding((ConstraintLayout) rootView, backIcon,
          categoryRecyclerView, categorySearchBox, downloadsLastUpdated, downloadsRecyclerView,
          downloadsTitle, leftPanel, logoImage, rightPanel);
    }
    // Turns the failing id into its resource name so the message names the view and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
