/*
 * Gives typed, final references to the views of the movies screen layout: two panels, two
 * RecyclerView lists, two EditText search boxes, a title and several image controls. inflate
 * builds R.layout.activity_movies and passes its root to bind. bind finds each required child by
 * id and either builds the binding or throws a NullPointerException naming the first id it could
 * not find. The root must be a ConstraintLayout, because bind casts it.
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
 * Created only by bind through the private constructor, so every public field points to a view
 * found under the same root.
 */
public final class ActivityMoviesBinding implements ViewBinding {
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
   * Stores the references without checks; bind calls it only after all lookups succeed.
   */
  private ActivityMoviesBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backIcon,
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

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, so the layout's own root comes back for bind. The parent,
    // if any, only supplies layout params; attaching is done below and requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_movies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMoviesBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed check breaks out with id holding the id just tried. For example, if only
    // channelSearchBox is missing, the first four checks pass, the fifth breaks, and the message
    // below names channelSearchBox.
    missingId: {
      id = R.id.backIcon;
      // findChildViewById searches below rootView, not rootView itself, and casts the result to
      // the declared type, so a view of another class under this id throws ClassCastException.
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

      id = R.id.sortButton;
      ImageView sortButton = ViewBindings.findChildViewById(rootView, id);
      if (sortButton == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only once every child is found, so a root of another type
      // fails with ClassCastException instead of the missing-view message.
      return new ActivityMoviesBinding((ConstraintLayout) rootView, backIcon, categoryRecyclerView,
          categorySearchBox, channelRecyclerView, channelSearchBox, leftPanel, logoImage,
          rightPanel, searchButton, selectedCategoryTitle, sortButton);
    }
    // Reached only through a break; getResourceName gives a readable name for the message, such as
    // one ending in id/sortButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
