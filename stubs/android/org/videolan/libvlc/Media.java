package org.videolan.libvlc;

import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import standin.Mp4Header;

/**
 * Stand-in for LibVLC's Media: opens the file or http(s) URL it is given and reads its MP4 header
 * (length, audio and subtitle tracks). Decodes nothing.
 */
public class Media {
    final Uri uri;
    Mp4Header header;
    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }
    /**
     * Hardware decoding and options are ignored here, and open accepts only MP4 with a header,
     * whereas LibVLC applies options and plays many formats.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}
    public void addOption(String option) {}
    public void release() {}

    /** Opens the media and reads its header; throws when it cannot be reached or read. */
    void open() throws IOException {
        String scheme = uri.getScheme();
        InputStream input;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            input = connection.getInputStream();
        } else input = new FileInputStream("file".equals(scheme) ? new File(uri.getPath()) : new File(uri.toString()));
        header = Mp4Header.read(input);
        if (header.length <= 0) throw new IOException("no MP4 header");
    }
}
