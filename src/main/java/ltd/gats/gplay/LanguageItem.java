package ltd.gats.gplay;

/**
 * One entry of the login screen's language popup: the language code, its display name and the
 * flag drawable shown beside it.
 */
public class LanguageItem {
    public String code;
    public String name;
    public int flagResId;

    public LanguageItem(String code, String name, int flagResId) {
        this.code = code;
        this.name = name;
        this.flagResId = flagResId;
    }
}
