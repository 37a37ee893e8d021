/*
 * Maps each PunishmentType ordinal to a case number: BAN is 1, MUTE 2, WARNING 3 and KICK 4; any
 * other constant stays 0. If a constant is missing at runtime, the NoSuchFieldError is caught and
 * ExceptionHook.handle is called, and the remaining entries are still filled.
 */
package welsara;

@Deprecated
final class TypeSwitchMap {
   static final int[] switchMap = new int[PunishmentType.values().length];

   static {
      try {
         switchMap[PunishmentType.BAN.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ExceptionHook.handle();
      }

      try {
         switchMap[PunishmentType.MUTE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ExceptionHook.handle();
      }

      try {
         switchMap[PunishmentType.WARNING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ExceptionHook.handle();
      }

      try {
         switchMap[PunishmentType.KICK.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
         ExceptionHook.handle();
      }
   }
}
