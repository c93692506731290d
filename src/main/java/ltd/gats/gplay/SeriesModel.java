/*
 * Holds one series as public mutable fields, filled by a constructor or by staticOnlySeries.
 * Serializable lets instances pass through Java serialization, for example in Intent extras.
 * Series made by staticOnlySeries carry their own play URL and local category indexes under a
 * generated id.
 */
package ltd.gats.gplay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SeriesModel implements Serializable {
    public String name;
    public String seriesId;
    public String coverUrl;
    public String description;
    public String rating;
    public String categoryId;
    // Extended fields
    public String genre;
    public boolean adult;
    public boolean favorite;
    public String streamIcon;
    /**
     * Empty unless set, as staticOnlySeries does.
     */
    public String streamUrl = "";              // Direct play url (for static series)
    public List<Integer> staticCategoryIndexes = new ArrayList<>(); // Local categories
    public boolean isPaid = false;             // Paid flag

    public SeriesModel(String name, String seriesId, String coverUrl, String description, String rating,
                       String categoryId, String genre, boolean adult, boolean favorite, String streamIcon) {
        this.name = name;
        this.seriesId = seriesId;
        this.coverUrl = coverUrl;
        this.description = description;
        this.rating = rating;
        this.categoryId = categoryId;
        this.genre = genre;
        this.adult = adult;
        this.favorite = favorite;
        this.streamIcon = streamIcon;
    }

    public SeriesModel(String name, String seriesId, String coverUrl, String description, String rating) {
        // In the short form, category, genre and icon become empty strings, and adult and favorite
        // become false.
        this(name, seriesId, coverUrl, description, rating, "", "", false, false, "");
    }

    // Static series with a random id
    public static SeriesModel staticOnlySeries(String name, String coverUrl, String streamUrl, int staticCategoryIndex, boolean isPaid) {
        // The id is "static_" plus a random UUID, so each call gives a new id, and the cover URL
        // doubles as streamIcon.
        SeriesModel series = new SeriesModel(name, "static_" + UUID.randomUUID(), coverUrl, "", "", "", "", false, false, coverUrl);
        series.streamUrl = streamUrl;
        // A fresh list holding only the one given category index.
        series.staticCategoryIndexes = new ArrayList<>();
        series.staticCategoryIndexes.add(staticCategoryIndex);
        series.isPaid = isPaid;
        return series;
    }
}
