/*
 * Stores favorite IDs as three string sets, one per Type, under separate keys in a single private
 * SharedPreferences file. Each change reads the stored set, copies it, edits the copy and writes
 * it back with apply(), so the disk write is asynchronous. The overloads without a Type all act on
 * LIVE.
 */
package ltd.gats.gplay.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FavoriteUtils {
    public enum Type { LIVE, MOVIE, SERIES }
    private static final String PREFS_NAME = "GPlayPrefs";
    private static final String LIVE_KEY = "favorites";
    private static final String MOVIE_KEY = "favorites_movies";
    private static final String SERIES_KEY = "favorites_series";

    // Tür verilmezse LIVE kullanılır
    public static Set<String> getFavorites(Context context) {
        return getFavorites(context, Type.LIVE);
    }

    public static Set<String> getFavorites(Context context, Type type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = getKey(type);
        // Returns a fresh copy, so callers may change it without touching the set
        // SharedPreferences holds; an unset key gives an empty set.
        return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }

    public static void addFavorite(Context context, String id) {
        addFavorite(context, id, Type.LIVE);
    }
    public static void addFavorite(Context context, String id, Type type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = getKey(type);
        // Copy before editing because the set from getStringSet must not be modified in place.
        // Adding an ID that is already present still rewrites the same set.
        Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        set.add(id);
        prefs.edit().putStringSet(key, set).apply();
    }

    public static void removeFavorite(Context context, String id) {
        removeFavorite(context, id, Type.LIVE);
    }
    public static void removeFavorite(Context context, String id, Type type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = getKey(type);
        Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        // Removing an ID that is absent is harmless and writes back the unchanged set.
        set.remove(id);
        prefs.edit().putStringSet(key, set).apply();
    }

    public static boolean isFavorite(Context context, String id) {
        return isFavorite(context, id, Type.LIVE);
    }
    public static boolean isFavorite(Context context, String id, Type type) {
        return getFavorites(context, type).contains(id);
    }

    private static String getKey(Type type) {
        // A null Type throws NullPointerException here; LIVE reaches the default branch.
        switch (type) {
            case MOVIE: return MOVIE_KEY;
            case SERIES: return SERIES_KEY;
            default: return LIVE_KEY;
        }
    }
}
