package it.icontrol.forma;

/** Pure helpers for the rest countdown. */
public final class RestClock {
    private RestClock() {}

    public static long remaining(long until, long nowMillis, int setIndex, int currentIndex) {
        // Zero when no set is current or the rest belongs to another set.
        if (currentIndex < 0 || setIndex != currentIndex) return 0;
        return Math.max(0, until - nowMillis);
    }

    /** Notifies only for a new rest on the current set, within 15 seconds after it ended. */
    public static boolean shouldNotify(String restId, String notifiedId, long endedAt,
            long nowMillis, int setIndex, int currentIndex) {
        long latePhoneUiWindowMillis = 15_000;
        long lateMillis = nowMillis - endedAt;
        return !restId.isEmpty() && !restId.equals(notifiedId) && currentIndex >= 0
                && setIndex == currentIndex && lateMillis >= 0
                && lateMillis <= latePhoneUiWindowMillis;
    }

    /**
     * Moves a deadline from the sender's clock to the local one, e.g. until 10_000, remote now
     * 4_000, local now 100_000 gives 106_000.
     */
    public static long deadline(long untilMillis, long remoteNowMillis, long localNowMillis) {
        return localNowMillis + Math.max(0, untilMillis - remoteNowMillis);
    }
}
