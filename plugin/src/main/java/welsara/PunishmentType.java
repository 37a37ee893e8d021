package welsara;

/**
 * Kind of punishment; each kind is stored in its own table.
 */
public enum PunishmentType {
   BAN,
   MUTE,
   WARNING,
   KICK;

   /**
    * Maps the old layout's mode column: 0 ban, 1 mute, 2 warning, 3 kick.
    */
   public static PunishmentType fromId(int id) {
      switch (id) {
      case 0:
         return BAN;
      case 1:
         return MUTE;
      case 2:
         return WARNING;
      case 3:
         return KICK;
      default:
         throw new IllegalArgumentException("Unknown punishment id: " + id);
      }
   }

   public Tables getTable() {
      switch (this) {
      case BAN:
         return Tables.BANS;
      case MUTE:
         return Tables.MUTES;
      case WARNING:
         return Tables.WARNINGS;
      default:
         return Tables.KICKS;
      }
   }
}
