/*
 * Holds one episode's data in public string fields, with season and episode numbers kept as text,
 * plus three access flags. Both constructors start the flags at false; they change only through
 * their setters or direct field writes. The shorter constructor leaves the parent series ID null
 * so that setEpisodeSeriesId can fill it later.
 */
package ltd.gats.gplay;

public class EpisodeModel {
    public String title, info, id, season, episodeNum, extension, streamUrl;
    public String episodeSeriesId; // ID de la série parente
    // --- ATTRIBUTS DE STATUT ---
    public boolean isStatic; // Indique si le contenu est codé en dur
    public boolean isPaid;   // Indique si l'utilisateur a payé pour ce contenu
    public boolean isLocked; // Indique si le contenu doit être verrouillé

    public EpisodeModel(String title, String info, String id, String season, String episodeNum, String extension, String streamUrl, String episodeSeriesId) {
        this.title = title; this.info = info; this.id = id; this.season = season;
        this.episodeNum = episodeNum; this.extension = extension; this.streamUrl = streamUrl;
        this.episodeSeriesId = episodeSeriesId;
        this.isStatic = false; // Valeur par défaut
        this.isPaid = false;   // Valeur par défaut
        this.isLocked = false; // Valeur par défaut
    }
    /**
     * Delegates to the full constructor with a null episodeSeriesId, so the flag defaults are set
     * in one place.
     */
    public EpisodeModel(String title, String info, String id, String season, String episodeNum, String extension, String streamUrl) {
        this(title, info, id, season, episodeNum, extension, streamUrl, null);
    }

    public String getTitle() { return title; }
    public String getSeason() { return season; }
    public String getEpisodeNum() { return episodeNum; }
    public String getId() { return id; }
    public String getExtension() { return extension; }
    public String getStreamUrl() { return streamUrl; }
    public String getEpisodeSeriesId() { return episodeSeriesId; }
    public void setEpisodeSeriesId(String episodeSeriesId) { this.episodeSeriesId = episodeSeriesId; }

    // --- GETTERS/SETTERS DU STATUT ---
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean aStatic) { isStatic = aStatic; }

    public boolean isPaid() { return isPaid; }
    public void setPaid(boolean paid) { isPaid = paid; }

    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { isLocked = locked; }

    @Override
    public String toString() {
        return "EpisodeModel{" +
               "title='" + title + '\'' +
               ", season='" + season + '\'' +
               ", episodeNum='" + episodeNum + '\'' +
               ", streamUrl='" + streamUrl + '\'' +
               ", episodeSeriesId='" + episodeSeriesId + '\'' +
               ", isStatic=" + isStatic +
               ", isPaid=" + isPaid +
               ", isLocked=" + isLocked +
               '}';
    }
}
