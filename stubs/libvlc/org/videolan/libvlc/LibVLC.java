/*
 * Stand-in for LibVLC (org.videolan.libvlc), whose native libraries cannot load on the JVM.
 * Only the members GPlay calls; MediaPlayer hands the playback to ExoPlayer. Not the real library.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this(context, null);
    }

    /** The options are LibVLC's command-line switches; ExoPlayer has no use for them. */
    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
    }

    public void release() {
    }
}
