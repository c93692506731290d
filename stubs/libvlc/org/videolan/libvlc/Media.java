/*
 * Stand-in for LibVLC's Media (see LibVLC.java): the file path or URI that a MediaPlayer opens.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {
    final Uri uri;

    /** A path with a scheme is a URL; one without is a file. */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void release() {
    }
}
