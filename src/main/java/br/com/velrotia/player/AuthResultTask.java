/*
 * Holds a complete sign-in outcome and replays it into MainActivity.applyAuthResult as a Runnable:
 * token strings, tenant, three time values, a source JSONObject, user and identity strings and a
 * restore flag. The generation is captured when the task is built, so the target receives the
 * counter of the attempt that produced the result.
 */
package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * Holds twelve values plus the activity. The three longs at positions 5 to 7 and the three Strings
 * at 9 to 11 are easily confused, because the types match.
 */
final class AuthResultTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final String token;
    final String refresh;
    final String tenant;
    final long expiresAt;
    final long leaseUntil;
    final long subscriptionExpiresAt;
    final JSONObject source;
    final String userId;
    final String viewerIdentity;
    final String identity;
    /**
     * systemRestore and the longs are primitives and cannot change after construction, unlike
     * source, whose contents can still be edited through other references.
     */
    final boolean systemRestore;

    AuthResultTask(MainActivity activity, long generation, String token, String refresh, String tenant, long expiresAt, long leaseUntil, long subscriptionExpiresAt, JSONObject source, String userId, String viewerIdentity, String identity, boolean systemRestore) {
        this.activity = activity;
        this.generation = generation;
        this.token = token;
        this.refresh = refresh;
        this.tenant = tenant;
        this.expiresAt = expiresAt;
        this.leaseUntil = leaseUntil;
        this.subscriptionExpiresAt = subscriptionExpiresAt;
        this.source = source;
        this.userId = userId;
        this.viewerIdentity = viewerIdentity;
        this.identity = identity;
        this.systemRestore = systemRestore;
    }

    @Override
    public void run() {
        // The boolean is always last. The lone long at position 1 precedes the Strings.
        activity.applyAuthResult(generation, token, refresh, tenant, expiresAt, leaseUntil, subscriptionExpiresAt, source, userId, viewerIdentity, identity, systemRestore);
    }
}
