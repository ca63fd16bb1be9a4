/*
 * Defers a MainActivity.retryEnqueueArtwork call for one key and ArtWaiter, with the generation
 * and retry count fixed at construction.
 */
package br.com.velrotia.player;

/**
 * Matches RetryWaiterTask and EnqueueArtworkTask field for field, with a distinct target.
 */
final class RetryArtworkTask implements Runnable {
    final MainActivity activity;
    final String key;
    final MainActivity.ArtWaiter waiter;
    final long generation;
    final int retry;

    /**
     * The constructor stores its arguments without checks, so a null key or waiter is kept and
     * passed to the target as null.
     */
    RetryArtworkTask(MainActivity activity, String key, MainActivity.ArtWaiter waiter, long generation, int retry) {
        this.activity = activity;
        this.key = key;
        this.waiter = waiter;
        this.generation = generation;
        this.retry = retry;
    }

    @Override
    public void run() {
        activity.retryEnqueueArtwork(key, waiter, generation, retry);
    }
}
