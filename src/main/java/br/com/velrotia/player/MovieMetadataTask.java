/*
 * Defers a MainActivity.fetchMovieMetadata call for one Item, carrying the XC context, a metadata
 * id and the generation and run counters captured at construction.
 */
package br.com.velrotia.player;

/**
 * Same layout as SeriesMetadataTask, with a different target.
 */
final class MovieMetadataTask implements Runnable {
    final MainActivity activity;
    final MainActivity.XC context;
    final String metadataId;
    final long generation;
    /**
     * generation and run are adjacent longs. generation goes first and run second, both in the
     * constructor and in the call.
     */
    final long run;
    final MainActivity.Item item;

    MovieMetadataTask(MainActivity activity, MainActivity.XC context, String metadataId, long generation, long run, MainActivity.Item item) {
        this.activity = activity;
        this.context = context;
        this.metadataId = metadataId;
        this.generation = generation;
        this.run = run;
        this.item = item;
    }

    @Override
    public void run() {
        activity.fetchMovieMetadata(context, metadataId, generation, run, item);
    }
}
