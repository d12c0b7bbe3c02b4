// Stand-in for firebase-firestore's Timestamp: seconds and nanoseconds since the epoch.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long seconds;
    private final int nanoseconds;

    /**
     * Unlike the library's, throws no IllegalArgumentException for dates outside years 1 to 9999.
     */
    public Timestamp(Date date) {
        long millis = date.getTime();
        seconds = Math.floorDiv(millis, 1000L);
        nanoseconds = (int) Math.floorMod(millis, 1000L) * 1000000;
    }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1000000);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && ((Timestamp) other).seconds == seconds && ((Timestamp) other).nanoseconds == nanoseconds;
    }

    @Override
    public int hashCode() {
        return (int) (seconds ^ (seconds >>> 32)) * 31 + nanoseconds;
    }
}
