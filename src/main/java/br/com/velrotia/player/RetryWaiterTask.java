/*
 * Defers a MainActivity.retryEnqueueWaiter call for one key and ArtWaiter, with a generation and
 * retry count fixed at construction.
 */
package br.com.velrotia.player;

/**
 * Captures a name, an ArtWaiter, a long and an int. EnqueueArtworkTask and RetryArtworkTask hold
 * the same fields but call other methods.
 */
final class RetryWaiterTask implements Runnable {
    final MainActivity activity;
    final String key;
    final MainActivity.ArtWaiter waiter;
    final long generation;
    /**
     * The retry count never changes inside the task, so a caller that wants the next attempt
     * number must build a new RetryWaiterTask.
     */
    final int retry;

    RetryWaiterTask(MainActivity activity, String key, MainActivity.ArtWaiter waiter, long generation, int retry) {
        this.activity = activity;
        this.key = key;
        this.waiter = waiter;
        this.generation = generation;
        this.retry = retry;
    }

    @Override
    public void run() {
        // Every run repeats the same call with the same captured values.
        activity.retryEnqueueWaiter(key, waiter, generation, retry);
    }
}
