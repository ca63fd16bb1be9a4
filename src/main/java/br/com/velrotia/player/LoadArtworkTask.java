/*
 * Defers one MainActivity.loadArtworkAsync call for an artwork key, with the generation and retry
 * count fixed at construction.
 */
package br.com.velrotia.player;

/**
 * Captures only a String, a long and an int besides the activity.
 */
final class LoadArtworkTask implements Runnable {
    final MainActivity activity;
    final String key;
    final long generation;
    /**
     * All three values are a String or primitives, so repeated runs always pass identical
     * arguments.
     */
    final int retry;

    LoadArtworkTask(MainActivity activity, String key, long generation, int retry) {
        this.activity = activity;
        this.key = key;
        this.generation = generation;
        this.retry = retry;
    }

    @Override
    public void run() {
        activity.loadArtworkAsync(key, generation, retry);
    }
}
