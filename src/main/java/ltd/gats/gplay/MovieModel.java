/*
 * Holds one movie's catalogue fields plus its access state: static membership with a list of
 * category indexes, a paid flag and a derived locked flag. The main constructor turns every null
 * string into "" and starts the movie as non-static and unlocked. staticOnlyMovie and
 * assignToStaticCategory add category indexes and set the flags, and updateLockStatus recomputes
 * isLocked from isPaid and the user's access. equals and hashCode depend only on streamId and
 * streamUrl.
 */
package ltd.gats.gplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MovieModel {
    public String name;
    public String streamId;
    public String categoryId;
    public String iconUrl;
    public String streamUrl;
    public String rating;
    public String extension;
    public String added;
    public String plot;

    public boolean isStatic = false;
    public boolean isPaid = false;
    public boolean isLocked = false;
    /**
     * When indexes are added through assignToStaticCategory, each index is held at most once.
     */
    public List<Integer> staticCategoryIndexes = new ArrayList<>();

    // --- Main constructor ---
    public MovieModel(String name, String streamId, String categoryId, String iconUrl,
                      String streamUrl, String rating, String extension, String added, String plot) {
        // Every null string becomes "", so code reading these fields needs no null check unless a
        // field is reassigned later, since all fields are public.
        this.name = name != null ? name : "";
        this.streamId = streamId != null ? streamId : "";
        this.categoryId = categoryId != null ? categoryId : "";
        this.iconUrl = iconUrl != null ? iconUrl : "";
        this.streamUrl = streamUrl != null ? streamUrl : "";
        this.rating = rating != null ? rating : "";
        this.extension = extension != null ? extension : "";
        this.added = added != null ? added : "";
        this.plot = plot != null ? plot : "";
        this.isStatic = false;
        this.isPaid = false;
        this.isLocked = false;
        this.staticCategoryIndexes = new ArrayList<>();
    }

    // --- Static-only constructor (pure static movies) ---
    public static MovieModel staticOnlyMovie(String name, String iconUrl, String streamUrl, int staticCategoryIndex, boolean isPaid) {
        // Paid movies start locked until updateLockStatus is told the user has access.
        MovieModel model = new MovieModel(name, "", "", iconUrl, streamUrl, "", "", "", "");
        model.isStatic = true;
        model.isPaid = isPaid;
        model.isLocked = isPaid;
        model.staticCategoryIndexes.add(staticCategoryIndex);
        return model;
    }

    /**
     * Adding an index that is already present leaves the list unchanged, but every call overwrites
     * isPaid and isLocked, so the last call wins.
     */
    public void assignToStaticCategory(int idx, boolean isPaid, boolean isLocked) {
        this.isStatic = true;
        if (!this.staticCategoryIndexes.contains(idx)) {
            this.staticCategoryIndexes.add(idx);
        }
        this.isPaid = isPaid;
        this.isLocked = isLocked;
    }

    public void updateLockStatus(boolean userHasAccess) {
        // A paid movie with no access gives true. An unpaid movie gives false whatever the access;
        // for example, isPaid false and userHasAccess false leaves it unlocked.
        this.isLocked = this.isPaid && !userHasAccess;
    }

    public List<Integer> getStaticCategoryIndexes() {
        // Returns a copy, so changes to the result do not affect the model.
        return new ArrayList<>(staticCategoryIndexes);
    }

    @Override
    public String toString() {
        return "MovieModel{" +
                "name='" + name + '\'' +
                ", streamId='" + streamId + '\'' +
                ", staticCategoryIndexes=" + staticCategoryIndexes +
                ", isPaid=" + isPaid +
                ", isLocked=" + isLocked +
                ", isStatic=" + isStatic +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MovieModel)) return false;
        MovieModel movie = (MovieModel) o;
        // Two movies with the same streamId and streamUrl are equal even when their names or flags
        // differ. hashCode uses the same two fields, so equal movies hash alike in hash-based
        // collections.
        return Objects.equals(streamId, movie.streamId) &&
               Objects.equals(streamUrl, movie.streamUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamId, streamUrl);
    }
}
