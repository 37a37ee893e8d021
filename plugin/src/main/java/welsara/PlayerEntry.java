package welsara;

/**
 * One join record from the history table.
 */
public final class PlayerEntry {
   private final String name;
   private final String uuid;
   private final String ip;

   public PlayerEntry(String name, String uuid, String ip) {
      this.name = name;
      this.uuid = uuid;
      this.ip = ip;
   }

   public String getName() {
      return name;
   }

   public String getUuid() {
      return uuid;
   }

   public String getIp() {
      return ip;
   }

   /**
    * The key used to find other accounts of the same player: the address.
    */
   public String getLookupKey() {
      return ip;
   }
}
