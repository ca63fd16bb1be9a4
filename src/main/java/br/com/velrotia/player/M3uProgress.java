/*
 * Adapts the ParseProgress callback to MainActivity.reportM3uProgress, adding the fixed generation
 * and run counters and the count and total of the CountedInput being parsed.
 */
package br.com.velrotia.player;

/**
 * Progress callback bound to the activity, two longs and a counted input. Only the entry count
 * changes between calls.
 */
final class M3uProgress implements MainActivity.ParseProgress {
    final MainActivity activity;
    final long generation;
    final long run;
    final MainActivity.CountedInput input;

    M3uProgress(MainActivity activity, long generation, long run, MainActivity.CountedInput input) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.input = input;
    }

    @Override
    public void onEntries(int entries) {
        // count and total are read on every call, not at construction, so each report carries the
        // input's values at that moment.
        activity.reportM3uProgress(generation, run, entries, input.count, input.total);
    }
}
