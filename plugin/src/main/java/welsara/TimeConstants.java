/*
 * Holds the number of milliseconds in one second.
 */
package welsara;

public final class TimeConstants {
   @Deprecated
   public static final long MILLIS_PER_SECOND = 1000L;
}
