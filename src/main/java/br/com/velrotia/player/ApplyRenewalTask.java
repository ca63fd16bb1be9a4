/*
 * Carries the outcome of an access renewal to MainActivity.applyRenewal as a Runnable: new access
 * and refresh strings, two time values, a configuration object and an identity, tagged with the
 * generation that started it.
 */
package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * The JSONObject is stored by reference. The fields are final, but the object they point to can
 * still change before run().
 */
final class ApplyRenewalTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final String access;
    final String refresh;
    /**
     * expiry and leaseEnd are stored exactly as received, so the caller's argument order decides
     * which value the target treats as which.
     */
    final long expiry;
    final long leaseEnd;
    final JSONObject config;
    final String identity;

    ApplyRenewalTask(MainActivity activity, long generation, String access, String refresh, long expiry, long leaseEnd, JSONObject config, String identity) {
        this.activity = activity;
        this.generation = generation;
        this.access = access;
        this.refresh = refresh;
        this.expiry = expiry;
        this.leaseEnd = leaseEnd;
        this.config = config;
        this.identity = identity;
    }

    @Override
    public void run() {
        // Three longs sit at positions 1, 4 and 5. A mix-up there would not fail to compile.
        activity.applyRenewal(generation, access, refresh, expiry, leaseEnd, config, identity);
    }
}
