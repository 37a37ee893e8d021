package welsara;

import java.util.Locale;

/**
 * The plug-in's tables; toString gives the SQL name.
 */
public enum Tables {
   /**
    * Kept in the same order as PunishmentType, whose getTable indexes these by ordinal. HISTORY
    * must stay last.
    */
   BANS("welsara_bans"),
   MUTES("welsara_mutes"),
   WARNINGS("welsara_warnings"),
   KICKS("welsara_kicks"),
   HISTORY("welsara_history");

   private final String sqlName;

   Tables(String sqlName) {
      this.sqlName = sqlName;
   }

   @Override
   public String toString() {
      return sqlName;
   }

   /**
    * The name as DatabaseMetaData.getTables finds it: h2 stores unquoted names in upper case.
    */
   public static String plainName(Tables table) {
      // Null before SqlDatabase.enable has run. The name is then returned as declared.
      Config settings = SqlDatabase.getSettings();
      boolean h2 = settings != null && settings.config != null && "h2".equalsIgnoreCase(settings.config.driver);
      return h2 ? table.sqlName.toUpperCase(Locale.ROOT) : table.sqlName;
   }
}
