/*
 * Defers a call to MainActivity.acceptSection for a finished M3U load, carrying its generation and
 * run counters, the parsed items and an error string as one Runnable.
 */
package br.com.velrotia.player;

import java.util.ArrayList;

/**
 * The list is stored by reference, so changes made to it before run() are seen by the target.
 */
final class AcceptM3uTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final long run;
    final ArrayList<MainActivity.Item> items;
    final String error;

    AcceptM3uTask(MainActivity activity, long generation, long run, ArrayList<MainActivity.Item> items, String error) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.items = items;
        this.error = error;
    }

    /**
     * The section name is the fixed literal "m3u" rather than being read from a captured array, as
     * AcceptSectionTask does.
     */
    @Override
    public void run() {
        // The two longs come first and must not be swapped.
        activity.acceptSection(generation, run, "m3u", items, error);
    }
}
