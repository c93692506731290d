/*
 * Static helpers for TV screens: detecting television UI mode, switching focusability across a
 * view tree, and trimming a short uppercase prefix from titles.
 */
package ltd.gats.gplay.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UiUtils {
    public static boolean isTV(Context context) {
        // A null context or a missing UiModeManager counts as not a TV.
        if (context == null) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // Clickable olmayan TextView'leri focusable yapmamak için:
    public static void setFocusableForTV(View root, boolean enabled) {
        if (root == null) return;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setFocusableForTV(vg.getChildAt(i), enabled);
            }
        }
        // Children are handled before their parent. A non-clickable TextView, a non-clickable
        // Button included since it extends TextView, keeps its current focus flags, while
        // ViewGroups are changed too.
        if (root instanceof TextView && !root.isClickable()) return;
        root.setFocusable(enabled);
        root.setFocusableInTouchMode(enabled);
    }

    // Başlıklardaki "TR - " gibi kod + tire öneklerini uçurur
    public static String cleanTitle(String raw) {
        // The pattern removes two or three uppercase letters and a dash at the start: "TR - News"
        // gives "News" and "USA-Film" gives "Film", but "Tr - News" and "ABCD - X" stay unchanged.
        if (raw == null) return "";
        // Başlangıçta 2-3 büyük harf, sonra " - " veya sadece "-" ile başlıyorsa (TR - veya TR-)
        return raw.replaceFirst("^[A-Z]{2,3}\\s*-\\s*", "").trim();
    }
}
