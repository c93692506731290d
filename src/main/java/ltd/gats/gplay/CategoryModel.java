/*
 * A plain data holder for a category: id, display name, stream count, an optional icon resource
 * and an optional fixed position for static entries.
 */
package ltd.gats.gplay;

public class CategoryModel {
    public String categoryId;
    public String categoryName;
    public int streamCount;
    /**
     * Null means no icon; CategoryAdapter shows the icon only for the locked adults category.
     */
    public Integer iconResId;

    // Fixed position for static categories; -1 if none
    public int staticIndex = -1;

    public CategoryModel(String categoryId, String categoryName, int streamCount) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.streamCount = streamCount;
        this.iconResId = null;
        this.staticIndex = -1;
    }

    public CategoryModel(String categoryId, String categoryName, int streamCount, Integer iconResId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.streamCount = streamCount;
        this.iconResId = iconResId;
        this.staticIndex = -1;
    }

    // Creates a static category with no streams and the given fixed position
    public static CategoryModel staticCategory(String categoryId, String categoryName, int staticIndex) {
        // Static categories start with a stream count of 0.
        CategoryModel c = new CategoryModel(categoryId, categoryName, 0);
        c.staticIndex = staticIndex;
        return c;
    }
}
