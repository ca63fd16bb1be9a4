/*
 * A session is connected from creation, with no device handshake.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Stand-in for a Cast session with the stand-in receiver. */
public class CastSession {
    final String id;
    boolean connected = true;
    final RemoteMediaClient client = new RemoteMediaClient();
    CastSession(String id) { this.id = id; }
    public boolean isConnected() { return connected; }
    public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }
}
