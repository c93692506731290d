/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It really opens the media it is given,
 * through ExoPlayer, and reports LibVLC's events, time, length and seeking from that playback.
 */
package org.videolan.libvlc;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;
        public static final int LengthChanged = 0x111;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        /** Percent buffered, for a Buffering event. */
        public float getBuffering() {
            return buffering;
        }

        @Override
        public String toString() {
            return "MediaPlayer.Event{type=0x" + Integer.toHexString(type) + ", buffering=" + buffering + "}";
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final ExoPlayer player;
    private EventListener listener;
    private long length;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
        player = new ExoPlayer.Builder(libVLC.context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) send(Event.Buffering, player.getBufferedPercentage());
                else if (state == Player.STATE_READY) send(Event.Buffering, 100f);
                else if (state == Player.STATE_ENDED) send(Event.EndReached, 0f);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) send(Event.Playing, 0f);
                else if (!player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                    send(Event.Paused, 0f);
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                long duration = player.getDuration();
                if (duration != C.TIME_UNSET && duration != length) {
                    length = duration;
                    send(Event.LengthChanged, 0f);
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                // PositionChanged is sent only when the position jumps, such as on a seek, unlike
                // LibVLC, which also sends it again and again while playback runs.
                send(Event.PositionChanged, 0f);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                send(Event.EncounteredError, 0f);
            }
        });
    }

    private void send(int type, float buffering) {
        if (listener != null) listener.onEvent(new Event(type, buffering));
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Only the layout's SurfaceView is used here; the display manager and the subtitles and
     * textureView flags are ignored, unlike LibVLC, which uses them, for example adding a subtitle
     * surface when subtitles is true.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        player.setVideoSurfaceView(layout.surfaceView);
    }

    public void detachViews() {
        player.clearVideoSurface();
    }

    public void setMedia(Media media) {
        length = 0;
        player.setMediaItem(MediaItem.fromUri(media.uri));
    }

    public void play() {
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            send(Event.Opening, 0f);
            player.prepare();
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        boolean wasActive = player.getPlaybackState() != Player.STATE_IDLE;
        player.stop();
        if (wasActive) send(Event.Stopped, 0f);
    }

    public void release() {
        listener = null;
        player.release();
    }

    /** True while playback is wanted and the media is neither idle nor ended, as LibVLC has it. */
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    public boolean isSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    public long getTime() {
        return player.getCurrentPosition();
    }

    public void setTime(long time) {
        player.seekTo(time);
    }

    /** The length in ms, or 0 while it is unknown. */
    public long getLength() {
        return length;
    }

    public int getVolume() {
        return Math.round(player.getVolume() * 100);
    }

    public int setVolume(int volume) {
        player.setVolume(Math.max(0, Math.min(100, volume)) / 100f);
        return 0;
    }

    /**
     * This stub only stores the aspect ratio, and setScale below likewise only stores the scale;
     * neither reaches the video view, unlike LibVLC, which applies both to the picture.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The text tracks of the media behind a "Disable" entry of id -1, or null when it has none. */
    public TrackDescription[] getSpuTracks() {
        List<TrackDescription> tracks = new ArrayList<>();
        for (Tracks.Group group : textGroups()) {
            String label = group.getTrackFormat(0).label != null ? group.getTrackFormat(0).label : group.getTrackFormat(0).language;
            tracks.add(new TrackDescription(tracks.size() + 1, label != null ? label : "Track " + (tracks.size() + 1)));
        }
        if (tracks.isEmpty()) return null;
        tracks.add(0, new TrackDescription(-1, "Disable"));
        return tracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        List<Tracks.Group> groups = textGroups();
        if (id != -1 && (id < 1 || id > groups.size())) return false;
        spuTrack = id;
        if (id == -1) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        } else {
            TrackGroup group = groups.get(id - 1).getMediaTrackGroup();
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(group, 0)).build());
        }
        return true;
    }

    private List<Tracks.Group> textGroups() {
        List<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) groups.add(group);
        }
        return groups;
    }
}
