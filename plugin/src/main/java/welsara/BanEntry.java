/*
 * Holds one punishment of any type: the target's uuid and address, the reason, who issued it, and
 * start and end times in epoch milliseconds, where an end of 0 means no end. Every field is final,
 * yet isActive reads the clock as well as the stored flag, so the same entry can stop being active
 * later without being changed. appliesTo builds on isActive to match a player by uuid, or by
 * address only when ipban is set, and compareTo sorts entries by start time.
 */
package welsara;

/**
 * One punishment row. Natural order is newest first.
 */
public final class BanEntry implements Comparable<BanEntry> {
   private final PunishmentType type;
   private final String uuid;
   private final String ip;
   private final String reason;
   private final String bannedByUuid;
   private final String bannedByName;
   private final long time;
   /**
    * End time in epoch milliseconds; 0 marks a permanent entry.
    */
   private final long until;
   private final boolean silent;
   private final boolean ipban;
   /**
    * Only the stored flag; expiry is checked separately in isActive.
    */
   private final boolean active;

   public BanEntry(PunishmentType type, String uuid, String ip, String reason, String bannedByUuid, String bannedByName,
         long time, long until, boolean silent, boolean ipban, boolean active) {
      this.type = type;
      this.uuid = uuid;
      this.ip = ip;
      this.reason = reason;
      this.bannedByUuid = bannedByUuid;
      this.bannedByName = bannedByName;
      this.time = time;
      this.until = until;
      this.silent = silent;
      this.ipban = ipban;
      this.active = active;
   }

   public PunishmentType getType() {
      return type;
   }

   public String getUuid() {
      return uuid;
   }

   public String getIp() {
      return ip;
   }

   public String getReason() {
      return reason;
   }

   public String getBannedByUuid() {
      return bannedByUuid;
   }

   public String getBannedByName() {
      return bannedByName;
   }

   public long getTime() {
      return time;
   }

   public long getUntil() {
      return until;
   }

   public boolean isSilent() {
      return silent;
   }

   public boolean isIpban() {
      return ipban;
   }

   /**
    * True while the active flag is set and the entry has not expired.
    */
   public boolean isActive() {
      // For example, with the flag set, until 1000 and the clock at 1500, this is false; with
      // until 0 only the flag counts.
      return active && (until == 0 || until > System.currentTimeMillis());
   }

   public boolean isPermanent() {
      return until == 0;
   }

   /**
    * While active, matches the player's uuid, or the address if this is an IP ban.
    */
   public boolean appliesTo(String uuid, String ip) {
      // The uuid check skips a null stored uuid, so an imported IP ban with no uuid can only match
      // through its address, and an address match needs ipban even when both addresses are equal.
      return isActive() && ((this.uuid != null && this.uuid.equals(uuid)) || (ipban && this.ip != null && this.ip.equals(ip)));
   }

   @Override
   public int compareTo(BanEntry other) {
      // The arguments are swapped so that a larger time sorts first: this.time 200 against
      // other.time 100 gives Long.compare(100, 200) = -1.
      return Long.compare(other.time, time);
   }

   @Override
   public String toString() {
      // Shows isActive() at call time, not the raw stored flag.
      return "BanEntry{type=" + type + ", uuid=" + uuid + ", ip=" + ip + ", reason=" + reason + ", by=" + bannedByName
            + " (" + bannedByUuid + "), time=" + time + ", until=" + until + ", active=" + isActive() + '}';
   }
}
