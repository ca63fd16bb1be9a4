/*
 * Carries the outcome of an external cover lookup for one Item to MainActivity.applyExternalCover
 * as a Runnable: a message, a poster string, a key and the raw JSONObject. It also carries the
 * generation and run counters of the load that asked for the lookup.
 */
package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * The Item comes first here, unlike the other runnables, where it follows the longs.
 */
final class ApplyExternalCoverTask implements Runnable {
    final MainActivity activity;
    final MainActivity.Item item;
    final long generation;
    final long run;
    final String tmdbMessage;
    final String poster;
    final String key;
    final JSONObject tmdbResult;

    /**
     * Arguments are stored without checks, so nulls are kept and reach the target as nulls.
     */
    ApplyExternalCoverTask(MainActivity activity, MainActivity.Item item, long generation, long run, String tmdbMessage, String poster, String key, JSONObject tmdbResult) {
        this.activity = activity;
        this.item = item;
        this.generation = generation;
        this.run = run;
        this.tmdbMessage = tmdbMessage;
        this.poster = poster;
        this.key = key;
        this.tmdbResult = tmdbResult;
    }

    @Override
    public void run() {
        // The three Strings stay in constructor order, then the JSONObject.
        activity.applyExternalCover(item, generation, run, tmdbMessage, poster, key, tmdbResult);
    }
}
