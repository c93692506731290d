/*
 * Keeps favorite channel IDs in a private preferences file as one string set. Add and remove read
 * a copy, change it and write the whole set back with apply, so adding an ID already present or
 * removing an absent one rewrites an unchanged set.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FavoriteUtils {
    private static final String PREF_NAME = "gplay_favorites";
    private static final String KEY = "favorite_channel_ids";

    public static Set<String> getFavorites(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns a new HashSet because the set returned by getStringSet must not be modified in
        // place.
        return new HashSet<>(prefs.getStringSet(KEY, new HashSet<>()));
    }

    public static void addFavorite(Context ctx, String channelId) {
        Set<String> favs = getFavorites(ctx);
        favs.add(channelId);
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY, favs).apply();
    }

    public static void removeFavorite(Context ctx, String channelId) {
        Set<String> favs = getFavorites(ctx);
        favs.remove(channelId);
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY, favs).apply();
    }

    public static boolean isFavorite(Context ctx, String channelId) {
        return getFavorites(ctx).contains(channelId);
    }
}
