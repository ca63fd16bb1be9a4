/*
 * Defers a MainActivity.syncWatchRequest call for a JSONArray of watch changes belonging to one
 * tenant and profile. It also carries a token, the generation captured at construction and a
 * pendingSession string.
 */
package br.com.velrotia.player;

import org.json.JSONArray;

/**
 * Keeps the activity and six values fixed at construction. Each run passes them, in this field
 * order, to one MainActivity method.
 */
final class SyncWatchTask implements Runnable {
    final MainActivity activity;
    final String tenant;
    final String profile;
    /**
     * changes is held by reference, so entries added to the array before run() still reach the
     * target.
     */
    final JSONArray changes;
    final String token;
    final long generation;
    final String pendingSession;

    SyncWatchTask(MainActivity activity, String tenant, String profile, JSONArray changes, String token, long generation, String pendingSession) {
        this.activity = activity;
        this.tenant = tenant;
        this.profile = profile;
        this.changes = changes;
        this.token = token;
        this.generation = generation;
        this.pendingSession = pendingSession;
    }

    @Override
    public void run() {
        // The order must match the target's parameters. Swapping the two leading Strings would
        // still compile.
        activity.syncWatchRequest(tenant, profile, changes, token, generation, pendingSession);
    }
}
