/*
 * Binds the series screen layout to typed fields: inflate builds R.layout.activity_series, bind
 * finds each of eleven required children by id, and the private constructor stores them together
 * with the ConstraintLayout root. bind either returns a fully filled object or throws
 * NullPointerException naming the first missing id, so callers can use the fields without null
 * checks. The category and channel lists are each held as a RecyclerView field next to an EditText
 * search box; this class only holds references and sets up no adapters or listeners.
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

public final class ActivitySeriesBinding implements ViewBinding {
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
     * Only bind calls it, and its arguments must follow the field order. With four ImageView
     * parameters and two each of RecyclerView, EditText and LinearLayout, a swap would compile
     * unnoticed.
     */
    private ActivitySeriesBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backIcon,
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
    public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching still returns the layout's own root, which
        // bind casts to ConstraintLayout. parent must be non-null if attachToParent is true, since
        // addView is called on it.
        View root = inflater.inflate(R.layout.activity_series, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the eleven ids in alphabetical order; if, say, both leftPanel and sortButton are
     * absent, the error names leftPanel, because the first break wins. A root that is not a
     * ConstraintLayout fails with ClassCastException, and only after every lookup has passed.
     */
    @NonNull
    public static ActivitySeriesBinding bind(@NonNull View rootView) {
        // Each lookup leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.backIcon;
            ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
            if (backIcon == null) {
                break missingId;
            }

            id = R.id.categoryRecyclerView;
            // findChildViewById yields null for an absent id, but a view of another class under
            // this id throws ClassCastException on this assignment instead.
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

            return new ActivitySeriesBinding((ConstraintLayout) rootView, backIcon,
                categoryRecyclerView, categorySearchBox, channelRecyclerView, channelSearchBox,
                leftPanel, logoImage, rightPanel, searchButton, selectedCategoryTitle, sortButton);
        }
        // Reached only via a break. The id is turned into its package:id/entry resource name so
        // the NullPointerException message identifies the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
