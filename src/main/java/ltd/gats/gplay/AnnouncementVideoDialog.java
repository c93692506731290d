/*
 * A full-screen dialog with no controls that plays one video from a URL with ExoPlayer and cannot
 * be cancelled by back or by an outside touch. It closes itself when playback ends or the player
 * goes idle. dismiss() releases the player and then calls the finished listener.
 */
package ltd.gats.gplay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class AnnouncementVideoDialog extends Dialog {
    public interface OnFinishedListener {
        void onFinished();
    }
    public static void show(Context context, String videoUrl, OnFinishedListener listener) {
        new AnnouncementVideoDialog(context, videoUrl, listener).show();
    }

    private ExoPlayer player;
    private PlayerView playerView;
    private String videoUrl;
    private OnFinishedListener onFinished;

    public AnnouncementVideoDialog(@NonNull Context context, String videoUrl, OnFinishedListener onFinished) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.videoUrl = videoUrl;
        this.onFinished = onFinished;
        // With cancelling disabled, the dialog closes only through playback reaching end or idle,
        // or an explicit dismiss().
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        playerView = new PlayerView(getContext());
        playerView.setUseController(false); // No playback controls
        setContentView(playerView);

        // Always fullscreen
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Setup ExoPlayer
        player = new ExoPlayer.Builder(getContext()).build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        // Prepare starts loading; play-when-ready begins playback as soon as enough is buffered.
        player.prepare();
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // ExoPlayer also moves to IDLE after a playback error, so a stream that fails
                // closes the dialog as well as one that finishes.
                if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot close the video.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Suppress back/exit
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        // Nulling the player after release keeps a second dismiss() from releasing it again.
        if (player != null) {
            player.release();
            player = null;
        }
        if (onFinished != null) {
            onFinished.onFinished();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Do not allow back
    }
}
