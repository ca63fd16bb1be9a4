/*
 * Defers a MainActivity.fetchSeriesMetadata call for one Item, carrying the XC context, a series
 * id and the generation and run counters captured at construction.
 */
package br.com.velrotia.player;

/**
 * Field layout is identical to MovieMetadataTask, but the target differs.
 */
final class SeriesMetadataTask implements Runnable {
    final MainActivity activity;
    final MainActivity.XC context;
    /**
     * seriesId is a String separate from item, so the target receives exactly the id the caller
     * passed.
     */
    final String seriesId;
    final long generation;
    final long run;
    final MainActivity.Item item;

    SeriesMetadataTask(MainActivity activity, MainActivity.XC context, String seriesId, long generation, long run, MainActivity.Item item) {
        this.activity = activity;
        this.context = context;
        this.seriesId = seriesId;
        this.generation = generation;
        this.run = run;
        this.item = item;
    }

    @Override
    public void run() {
        // The two longs keep their constructor order: the first is passed as the first long
        // argument.
        activity.fetchSeriesMetadata(context, seriesId, generation, run, item);
    }
}
