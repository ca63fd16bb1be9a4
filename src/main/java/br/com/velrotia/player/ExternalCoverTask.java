/*
 * Defers a MainActivity.lookupExternalCover call for one Item. It carries the load's generation
 * and run counters, the title, year, auth and tenantId strings, the Item and a key.
 */
package br.com.velrotia.player;

/**
 * Four Strings follow the two longs, then an Item and one more String. Each position is
 * significant, because same-typed neighbours swap silently.
 */
final class ExternalCoverTask implements Runnable {
    final MainActivity activity;
    final long generation;
    final long run;
    final String title;
    final String year;
    final String auth;
    final String tenantId;
    final MainActivity.Item item;
    /**
     * key is kept apart from the other four Strings by the Item, so moving it to their side would
     * also require moving the Item.
     */
    final String key;

    ExternalCoverTask(MainActivity activity, long generation, long run, String title, String year, String auth, String tenantId, MainActivity.Item item, String key) {
        this.activity = activity;
        this.generation = generation;
        this.run = run;
        this.title = title;
        this.year = year;
        this.auth = auth;
        this.tenantId = tenantId;
        this.item = item;
        this.key = key;
    }

    @Override
    public void run() {
        // Passes all eight captured values, in declaration order.
        activity.lookupExternalCover(generation, run, title, year, auth, tenantId, item, key);
    }
}
