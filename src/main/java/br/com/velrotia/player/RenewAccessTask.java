/*
 * Defers a MainActivity.renewAccess call that carries the access and refresh strings, an expected
 * value and a generation, the expected user, a reopen flag, a company string and the previous
 * identity. Every field is final and passed through unchanged, so repeated runs send identical
 * arguments.
 */
package br.com.velrotia.player;

/**
 * The Strings at positions 1, 2, 5, 7 and 8 share a type, so their order is kept only by the
 * constructor call.
 */
final class RenewAccessTask implements Runnable {
    final MainActivity activity;
    final String initialAccess;
    final String initialRefresh;
    /**
     * expected and generation are adjacent longs. Swapping them at the constructor call would
     * compile and silently change what the target receives.
     */
    final long expected;
    final long generation;
    final String expectedUser;
    final boolean reopen;
    final String company;
    final String oldIdentity;

    RenewAccessTask(MainActivity activity, String initialAccess, String initialRefresh, long expected, long generation, String expectedUser, boolean reopen, String company, String oldIdentity) {
        this.activity = activity;
        this.initialAccess = initialAccess;
        this.initialRefresh = initialRefresh;
        this.expected = expected;
        this.generation = generation;
        this.expectedUser = expectedUser;
        this.reopen = reopen;
        this.company = company;
        this.oldIdentity = oldIdentity;
    }

    @Override
    public void run() {
        // The boolean separates the third String from the last two.
        activity.renewAccess(initialAccess, initialRefresh, expected, generation, expectedUser, reopen, company, oldIdentity);
    }
}
