package welsara;

/**
 * Holds a static flag that reset clears.
 */
public final class ExceptionHook {
   /**
    * Public and static, so any class can set it, and handle clears it.
    */
   public static boolean pending;

   // Clears the pending flag if it is set.
   public static final void handle() {
      if (pending) {
         pending = false;
      }
   }
}
