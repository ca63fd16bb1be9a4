/*
 * Defers one MainActivity.reportSeriesIndexRows call with a row count and the generation and run
 * counters of the load it belongs to.
 */
package br.com.velrotia.player;

/**
 * Holds only the activity and primitives, so the passed values cannot change after construction.
 */
final class SeriesIndexProgressTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final long run;
    /**
     * count is a snapshot taken at construction, so rows indexed afterwards need a new task to be
     * reported.
     */
    final int count;

    SeriesIndexProgressTask(MainActivity activity, long generation, long run, int count) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.count = count;
    }

    @Override
    public void run() {
        activity.reportSeriesIndexRows(generation, run, count);
    }
}
