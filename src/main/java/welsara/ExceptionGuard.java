package welsara;

/**
 * Holds a static flag that reset clears.
 */
public final class ExceptionGuard {
   public static boolean pending;

   // Clears the pending flag if it is set.
   public static final strictfp void reset() {
      if (pending) {
         pending = false;
      }
   }
}
