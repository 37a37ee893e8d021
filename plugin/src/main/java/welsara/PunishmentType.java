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
      // The id is used directly as the ordinal, so only 0 to 3 are valid; any other id throws
      // ArrayIndexOutOfBoundsException.
      return values()[id];
   }

   public Tables getTable() {
      // the tables of the kinds are declared in the same order
      return Tables.values()[ordinal()];
   }
}
