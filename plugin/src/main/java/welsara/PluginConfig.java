package welsara;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The settings in config.yml. On first start the plug-in's default config.yml is copied into the
 * data folder; keys missing later are filled in from it.
 */
public final class PluginConfig {
   public int debugLevel;
   public boolean commandListenerEnabled, mutesEnabled;
   public int muteSyncTicks;
   public boolean banSyncEnabled;
   public int banSyncTicks;
   public String[] blockedCommands;
   public boolean blockNamespacedCommands, geoipEnabled;
   public String geoipUrl;
   public String[] geoipFileNames;
   public String[] blockedCountries;
   public boolean notifyBannedJoin, notifyConsole, dupeIpOnJoin, notifyOnMatch;
   public int dupeIpThreshold;
   public boolean dupeIpConsole, enabled;
   public String driver, address, database, username, password, engine;
   public String[] drivers;
   public boolean hasConnectedBefore;

   private final BansPlugin host;
   private final File file;
   /** The loaded file as nested maps, defaults merged in. */
   private Map<String, Object> values = new LinkedHashMap<>();

   public PluginConfig(BansPlugin host) {
      this.host = host;
      this.file = new File(host.getDataFolder(), "config.yml");
   }

   public void load() {
      String defaultText = "";
      try (InputStream in = PluginConfig.class.getResourceAsStream("/config.yml")) {
         if (in != null) defaultText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
         host.getLogger().warning("Could not read the default config.yml: " + e);
      }
      Map<String, Object> defaults = parse(defaultText);
      try {
         if (!file.exists()) {
            // The default file is copied as text so its comments are kept.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(file.toPath(), defaultText, StandardCharsets.UTF_8);
         }
         values = parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
      } catch (IOException e) {
         values = new LinkedHashMap<>();
         host.getLogger().warning("Could not read " + file + ", using defaults: " + e);
      }
      if (merge(values, defaults)) {
         save();
      }

      debugLevel = getInt("debug", 0);
      commandListenerEnabled = getBoolean("command_listener");
      mutesEnabled = getBoolean("mutes.enabled");
      muteSyncTicks = getInt("mutes.sync_ticks", 100);
      blockedCommands = getStrings("mutes.blocked_commands");
      blockNamespacedCommands = getBoolean("mutes.block_namespaced_commands");
      banSyncEnabled = getBoolean("ban_sync.enabled");
      banSyncTicks = getInt("ban_sync_ticks", 100);
      geoipEnabled = getBoolean("geoip.enabled");
      geoipUrl = getString("geoip.database_url", "");
      geoipFileNames = getStrings("geoip.api_urls");
      blockedCountries = getStrings("geoip.blocked_countries");
      notifyBannedJoin = getBoolean("notify.banned_join");
      notifyConsole = getBoolean("notify.console");
      dupeIpOnJoin = getBoolean("dupeip.on_join");
      notifyOnMatch = getBoolean("dupeip.notify_on_match");
      dupeIpThreshold = getInt("dupeip.threshold", 3);
      dupeIpConsole = getBoolean("dupeip.console");
      enabled = getBoolean("dupeip.all_addresses");
      driver = getString("sql.driver", "h2");
      address = getString("sql.address", "localhost:3306");
      database = getString("sql.database", "welsara");
      username = getString("sql.username", "");
      password = getString("sql.password", "");
      engine = getString("sql.engine", "InnoDB");
      drivers = getStrings("sql.drivers");
      hasConnectedBefore = getBoolean("sql.has_connected_before");
   }

   /** Sets a value at a dotted path, creating sections on the way. Only the map changes. */
   @SuppressWarnings("unchecked")
   public void set(String path, Object value) {
      Map<String, Object> section = values;
      String[] keys = path.split("\\.");
      for (int i = 0; i < keys.length - 1; i++) {
         Object child = section.get(keys[i]);
         if (!(child instanceof Map)) {
            child = new LinkedHashMap<String, Object>();
            section.put(keys[i], child);
         }
         section = (Map<String, Object>) child;
      }
      section.put(keys[keys.length - 1], value);
   }

   public void save() {
      DumperOptions options = new DumperOptions();
      options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
      try {
         Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
         Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
      } catch (IOException e) {
         host.getLogger().warning("Could not save " + file + ": " + e);
      }
   }

   public boolean getBoolean(String path) {
      Object value = get(path);
      return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
   }

   private int getInt(String path, int fallback) {
      Object value = get(path);
      if (value instanceof Number) return ((Number) value).intValue();
      try {
         return value == null ? fallback : Integer.parseInt(value.toString().trim());
      } catch (NumberFormatException e) {
         return fallback;
      }
   }

   private String getString(String path, String fallback) {
      Object value = get(path);
      return value == null ? fallback : value.toString();
   }

   /** A list as String[]; a single value gives one element, a missing one none. */
   private String[] getStrings(String path) {
      Object value = get(path);
      if (value instanceof List) {
         return ((List<?>) value).stream().filter(v -> v != null).map(Object::toString).toArray(String[]::new);
      }
      return value == null || value.toString().isEmpty() ? new String[0] : new String[] { value.toString() };
   }

   private Object get(String path) {
      Object current = values;
      for (String key : path.split("\\.")) {
         if (!(current instanceof Map)) return null;
         current = ((Map<?, ?>) current).get(key);
      }
      return current;
   }

   /** Adds the default of every missing key, descending into sections; true when anything was added. */
   @SuppressWarnings("unchecked")
   private static boolean merge(Map<String, Object> target, Map<String, Object> defaults) {
      boolean added = false;
      for (Map.Entry<String, Object> entry : defaults.entrySet()) {
         Object current = target.get(entry.getKey());
         if (!target.containsKey(entry.getKey())) {
            target.put(entry.getKey(), entry.getValue());
            added = true;
         } else if (current instanceof Map && entry.getValue() instanceof Map) {
            added |= merge((Map<String, Object>) current, (Map<String, Object>) entry.getValue());
         }
      }
      return added;
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> parse(String text) {
      Object loaded = new Yaml().load(text);
      return loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
   }
}
