/*
 * A RecyclerView adapter that lists categories with their stream counts. It tracks one selected
 * row and, for the adults category while it is locked, shows a lock icon instead of the count.
 * Clicking a row moves the highlight and passes the category to the listener. filtered() builds a
 * new adapter over a subset, and the two setters redraw every row.
 */
package ltd.gats.gplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private List<CategoryModel> categories;
    /**
     * Position in the current list; it starts at 0, so the first row is highlighted before any
     * click.
     */
    private int selectedIndex = 0;
    private OnCategoryClickListener listener;
    private String adultsCategoryId;
    private boolean adultsUnlocked;

    public interface OnCategoryClickListener {
        void onCategoryClick(CategoryModel category);
    }

    public CategoryAdapter(List<CategoryModel> categories, OnCategoryClickListener listener, String adultsCategoryId, boolean adultsUnlocked) {
        this.categories = categories;
        this.listener = listener;
        this.adultsCategoryId = adultsCategoryId;
        this.adultsUnlocked = adultsUnlocked;
    }

    public void setAdultsUnlocked(boolean unlocked) {
        this.adultsUnlocked = unlocked;
        notifyDataSetChanged();
    }

    public void setAdultsCategoryId(String categoryId) {
        this.adultsCategoryId = categoryId;
        notifyDataSetChanged();
    }

    /**
     * A new adapter, with this one's listener and adults state, over the categories whose name
     * holds the query, ignoring case. An empty query keeps the full list itself, so the adapter
     * follows later changes to it again.
     */
    public CategoryAdapter filtered(List<CategoryModel> all, String query) {
        // An all-blank query counts as empty, because it is trimmed first.
        String wanted = query.trim().toLowerCase();
        List<CategoryModel> shown = all;
        if (!wanted.isEmpty()) {
            shown = new ArrayList<>();
            for (CategoryModel category : all) {
                if (category.categoryName.toLowerCase().contains(wanted)) shown.add(category);
            }
        }
        return new CategoryAdapter(shown, listener, adultsCategoryId, adultsUnlocked);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CategoryModel category = categories.get(position);

        // The adults category is recognised by id only; with no id set, no row is treated as
        // adults.
        boolean isAdults = (adultsCategoryId != null && category.categoryId.equals(adultsCategoryId));
        String displayName = category.categoryName + " (" + category.streamCount + ")";

        // Display name and count always as text
        holder.name.setText(displayName);

        // ICON LOGIC: Only show drawable ICON if adults and locked
        if (holder.icon != null) {
            // The lock shows only when the category has an icon, is the adults category and is
            // still locked; the count is hidden then.
            if (category.iconResId != null && isAdults && !adultsUnlocked) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(category.iconResId);
                holder.name.setText(category.categoryName); // No "(count)" for lock icon
            } else {
                holder.icon.setVisibility(View.GONE); // Hide icon otherwise
            }
        }

        // Drawable/Color logic
        if (category.categoryId.equals("FAVORITES")) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite, 0, 0, 0);
            holder.name.setTextColor(0xFFFF4081);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // If locked and adults, use amber color, else default
            if (category.iconResId != null && isAdults && !adultsUnlocked) {
                holder.name.setTextColor(0xFFFFC107); // amber
            } else {
                holder.name.setTextColor(0xFFFFFFFF);
            }
        }

        // Sets the selected state so the row background can show the highlight.
        holder.itemView.setSelected(position == selectedIndex);

        holder.itemView.setOnClickListener(v -> {
            int oldIndex = selectedIndex;
            // Both the old and the new rows are rebound, so only one row stays highlighted.
            selectedIndex = position;
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);
            // The listener is called with the category bound at this position, after the highlight
            // update is requested.
            listener.onCategoryClick(category);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.categoryName);
            icon = itemView.findViewById(R.id.categoryIcon);
        }
    }
}
