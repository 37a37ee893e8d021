/*
 * Holds the plugin's one JDBC connection, either to a SQL server or to a local SQLite or H2 file,
 * and creates and upgrades the punishment tables on it. enable calls connect, which finds and
 * loads the configured driver (from the classpath, a jar, or a download), builds the JDBC URL and
 * opens the connection. If that works, enable migrates an old bans table and then creates the
 * bans, mutes, warnings, kicks and history tables from SQL fragments chosen for the dialect.
 * executeQuery, executeUpdate and getConnection all go through checkConnection, which runs enable
 * again to reconnect when the connection is closed or fails validation. The sqlite flag that
 * connect sets is read by every later step, and it covers H2 as well.
 */
package welsara;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public final class SqlDatabase extends Flags {
  public final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
  /**
   * Used as the varchar length of every `ip` column, in the bans-style tables and in the history
   * table alike.
   */
  @Deprecated private static final int IP_LENGTH = 45; 
  /**
   * Static, so getSettings can reach the Config module that the last enable call fetched; it stays
   * null until enable first runs.
   */
  private static Config settings;
  /**
   * Null before the first connect and after any connect that returns early; closeConnection closes
   * it but does not null it.
   */
  private Connection connection;
  /**
   * After connect this is true for both the sqlite and h2 drivers, so "sqlite" here means a
   * file-based database without engine, charset or id fragments.
   */
  public boolean sqlite;
  /**
   * Set by the first successful connect and cleared only by disable; while it is true, logInfo
   * stays silent on reconnects.
   */
  private boolean connected = false;
  /**
   * Starts at construction time, so the first validation happens no earlier than five seconds
   * after the module is created.
   */
  private long lastCheck = System.currentTimeMillis();

  public SqlDatabase(BansPlugin host) {
    super(host);
  }

  /**
   * Because checkConnection may reconnect, the returned object can differ from the one an earlier
   * call returned; it is null when no connection could be made.
   */
  @Nullable public final Connection getConnection() {
    checkConnection();
    return connection;
  }

  /**
   * Returns the statement's ResultSet only when execute reports one; DDL and other update
   * statements give null. SQLExceptions reach the caller unchecked through sneakyThrow.
   */
  @Nullable public final ResultSet executeQuery(PreparedStatement ps) {
    if (ps == null) {
      throw new NullPointerException("statement");
    }
    checkConnection();
    try {
      // For non-file databases a statement that is already closed is skipped silently, and null is
      // returned.
      if ((sqlite) || (!ps.isClosed()))
        if (ps.execute())
          return ps.getResultSet();
    } catch (SQLException e) {
      throw sneakyThrow(e);
    }
    return null;
  }

  /**
   * Same checks as executeQuery, but discards the update count.
   */
  public final void executeUpdate(PreparedStatement ps) {
    if (ps == null) {
      throw new NullPointerException("statement");
    }
    checkConnection();
    try {
      if ((sqlite) || (!ps.isClosed()))
        ps.executeUpdate();
    } catch (SQLException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Runs before every statement, so a dropped connection is reopened, and the tables are
   * re-checked, on the next use.
   */
  public final void checkConnection()
  {
    if (connection == null) {
      return;
    }
    long currentTime = System.currentTimeMillis();
    // the connection is validated at most every 5 seconds
    boolean checkDue = currentTime - lastCheck > 5000L;
    if(checkDue) lastCheck = currentTime;
    try {
      boolean invalid = false;
      if ((checkDue) && (!sqlite)) {
        // Only server databases are validated this way; SQLite and H2 connections are re-opened
        // only once isClosed reports true.
        invalid = !connection.isValid(5000);
      }
      // isClosed is checked on every call, not only when a check is due.
      if ((connection.isClosed()) || (invalid)) {
        enable();
      }
    } catch (SQLException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Connects and then sets up the schema; it is called both at start-up and by checkConnection for
   * every reconnect, so every statement here must be safe to run again on existing tables.
   */
  @Override
  public final void enable()
  {
    // The Config module is also kept statically for getSettings, and it is loaded first if it has
    // no config yet.
    settings = host.getModule(Config.class);
    if (settings.config == null) {
      settings.enable();
    }
    try
    {
      // connect sets the sqlite flag, so the fragment choice below must come after it.
      connect(settings);
      if (connection != null)
      {
        String AUTO_INCREMENT = "AUTO_INCREMENT";
        String DEFAULT_CHARSET = "CHARACTER SET utf8";
        String ASCII_CHARSET = "CHARACTER SET ascii";
        String ENGINE = "ENGINE=" + settings.config.engine;
        String AUTO_ID = "`id` INT NOT NULL " + AUTO_INCREMENT + ',';
        String ID_KEY = ",KEY id (id)";
        // For SQLite and H2 all five fragments are empty, so the tables are built with no `id`
        // column, key, charset or engine clause.
        if (sqlite) {
          DEFAULT_CHARSET = "";
          ASCII_CHARSET = "";
          ENGINE = "";
          AUTO_ID = "";
          ID_KEY = "";
        }
        // An empty engine setting would otherwise leave a bare "ENGINE=" in the DDL.
        if (settings.config.engine.isEmpty()) {
          ENGINE = "";
        }
        
        // Compares the configured name as written, while connect lowercases it, so this only
        // matches a lowercase "h2".
        if (settings.config.driver.equals("h2")) {
          PreparedStatement ps = connection.prepareStatement("SET IGNORECASE TRUE");
          try {
            executeQuery(ps);
          } finally {
            if (ps != null) {
              ps.close();
            }
          }
        }

        
        // Must run before the createBanTable calls: the migration is chosen by finding the mutes
        // table missing, which would never happen once mutes has been created.
        createTablesIfMissing(DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
        
        
        createBanTable(Tables.BANS, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
        createBanTable(Tables.MUTES, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
        createBanTable(Tables.WARNINGS, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
        createBanTable(Tables.KICKS, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
        

        // With MySQL and engine InnoDB this becomes "CREATE TABLE IF NOT EXISTS <history>(`id` INT
        // NOT NULL AUTO_INCREMENT,`date` ...,KEY id (id))ENGINE=InnoDB;".
        String sql2 = 
          "CREATE TABLE IF NOT EXISTS " + Tables.HISTORY +
          '(' + AUTO_ID +
          "`date` TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
          "`name` varchar(16) " + ASCII_CHARSET + " NOT NULL," + 
          "`uuid` varchar(40) " + ASCII_CHARSET + " NOT NULL," + 
          "`ip` varchar(" + IP_LENGTH + ") " + ASCII_CHARSET + " NOT NULL" + ID_KEY + ')' + ENGINE + ';';
        PreparedStatement ps = connection.prepareStatement(sql2);
        try {
          executeQuery(ps);
        }
        finally
        {
          if (ps != null) {
            ps.close();
          }
        }
      }
    }
    catch (SQLException e1)
    {
      // SQLExceptions thrown quietly by createBanTable and createTablesIfMissing are caught here
      // too, so enable always returns normally.
      e1.printStackTrace();
    }
  }
  /**
   * Builds one punishment table from the dialect fragments; the same column layout is shared by
   * bans, mutes, warnings and kicks. An SQLException is rethrown unchecked, and enable's catch
   * still sees it as an SQLException.
   */
  @Deprecated private void createBanTable(Tables table, String DEFAULT_CHARSET, String ASCII_CHARSET, String ENGINE, String AUTO_ID, String ID_KEY) {
    String sql = 
      "CREATE TABLE IF NOT EXISTS " + table + '(' + AUTO_ID + 
      "`uuid` varchar(40) " + ASCII_CHARSET + ',' +
      "`ip` varchar(" + IP_LENGTH + ") " + ASCII_CHARSET + ',' +
      "`reason` varchar(2048) " + DEFAULT_CHARSET + " NOT NULL," + 
      "`banned_by_uuid` varchar(40) " + ASCII_CHARSET + ',' +
      "`banned_by_name` varchar(40) " + ASCII_CHARSET + ',' +
      "`time` BIGINT NOT NULL," + 
      "`until` BIGINT NOT NULL," + 
      "`silent` BIT NOT NULL," + 
      "`ipban` BIT NOT NULL," + 
      "`active` BIT NOT NULL" + ID_KEY + ')' + ENGINE + ';';
    try {
      PreparedStatement ps = connection.prepareStatement(sql);
      try {
        executeQuery(ps);
        if (!sqlite) {
          // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so this ALTER resizes
          // the `reason` column of tables made with a shorter one.
          PreparedStatement ps2 = connection.prepareStatement("ALTER TABLE " + table + " MODIFY `reason` varchar(2048)");
          try {
            executeQuery(ps2);
          }
          finally
          {
            if (ps2 != null) {
              ps2.close();
            }
          }
        }
      }
      finally
      {
        if (ps != null) {
          ps.close();
        }
      }
    } catch (SQLException e) {
      throw sneakyThrow(e);
    }
  }
  /**
   * Detects the old single-table layout, where bans held every punishment with a `mode` column,
   * and splits it up; on server databases it also drops the `mode` column once it is no longer
   * needed.
   */
  private void createTablesIfMissing(String DEFAULT_CHARSET, String ASCII_CHARSET, String ENGINE, String AUTO_ID, String ID_KEY) {
    try
    {
      DatabaseMetaData dbMeta = connection.getMetaData();
      // Null catalog and schema search every schema; each lookup only tests whether next() finds a
      // row.
      ResultSet bansTable = dbMeta.getTables(null, null, Tables.plainName(Tables.BANS), null);
      try {
        ResultSet mutesTable = dbMeta.getTables(null, null, Tables.plainName(Tables.MUTES), null);
        try {
          // The column name is upper-cased when the database stores identifiers that way, so the
          // lookup also works on such databases.
          ResultSet bansColumns = dbMeta.getColumns(null, null, Tables.plainName(Tables.BANS), dbMeta.storesUpperCaseIdentifiers() ? "MODE" : "mode");
          try {
            // Migration happens only when all three hold: bans exists, mutes does not, and bans
            // still has `mode`.
            if (bansTable.next()) {
              if (!mutesTable.next()) {
                if (bansColumns.next())
                {
                  // old layout: rows with a non-zero mode are moved out of the bans table
                  createBanTable(Tables.MUTES, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
                  createBanTable(Tables.WARNINGS, DEFAULT_CHARSET, ASCII_CHARSET, ENGINE, AUTO_ID, ID_KEY);
                  

                  // The Database module is pointed at this instance before rows are re-added through it.
                  Database database = host.getModule(Database.class);
                  database.database = this;
                  // Rows with mode 0 stay in bans. Every other row is copied into the table for
                  // its PunishmentType and then deleted. Copying comes first so nothing is deleted before
                  // it is re-added.
                  PreparedStatement query = connection.prepareStatement("SELECT * FROM " + Tables.BANS + " WHERE mode <> 0");
                  try {
                    ResultSet bans = executeQuery(query);
                    if ((bans != null) && (bans.next())) {
                      do {
                        // PunishmentType.fromId turns the row's mode into the target type, and
                        // readEntry and addEntry then rebuild the row there through the Database
                        // module.
                        database.addEntry(database.readEntry(PunishmentType.fromId(bans.getInt("mode")), bans));
                      } while (bans.next());
                    }
                    PreparedStatement remove = connection.prepareStatement("DELETE FROM " + Tables.BANS + " WHERE mode <> 0");
                    try {
                      executeQuery(remove);
                    } finally {
                      if (remove != null) {
                        remove.close();
                      }
                    }
                  }
                  catch (SQLException | RuntimeException ex)
                  {
                    // Nothing was deleted from bans yet. The new tables go again, so that the next
                    // enable finds mutes missing and migrates anew.
                    for (Tables table : new Tables[] { Tables.MUTES, Tables.WARNINGS }) {
                      // Dropping both tables restores the state before migration, so the next
                      // enable sees mutes missing again and retries.
                      PreparedStatement drop = connection.prepareStatement("DROP TABLE " + table);
                      try {
                        executeQuery(drop);
                      } finally {
                        drop.close();
                      }
                    }
                    // The cause is kept; createTablesIfMissing rethrows this unchecked, so enable
                    // logs it and skips the rest of the table setup.
                    throw new SQLException("The old bans table could not be migrated.", ex);
                  }
                  finally
                  {
                    if (query != null) {
                      query.close();
                    }
                  }
                }
              }
            }
            
            // Runs even when no migration happened, so any server-side bans table that still has
            // `mode` loses it; the lookup uses the lowercase name only.
            if (!sqlite) {
              ResultSet bansColumn = dbMeta.getColumns(null, null, Tables.plainName(Tables.BANS), "mode");
              try {
                if(bansColumn.next()) {
                  // Used only for the log line, which reads "Tables updated (2 -> 3)."
                  int version = 3;
                  PreparedStatement remove = connection.prepareStatement("ALTER TABLE " + Tables.BANS + " DROP COLUMN mode");
                  try {
                    executeQuery(remove);
                    host.getLogger().info("Tables updated (" + (version - 1) + " -> " + version + ").");
                  } finally {
                    if (remove != null) {
                      remove.close();
                    }
                  }
                } 
              } finally {
                if (bansColumn != null) {
                  bansColumn.close();
                }
              }
            }
          } finally {
            if (bansColumns != null) {
              bansColumns.close();
            }
          }
        } finally {
          if (mutesTable != null) {
            mutesTable.close();
          }
        }
      } finally {
        if (bansTable != null) {
          bansTable.close();
        }
      }
    }
    catch (SQLException e)
    {
      // enable stops here, so it does not create the tables a failed migration took back
      throw sneakyThrow(e);
    }
  }

  /**
   * Always closes the old connection first, which lets checkConnection reconnect by calling
   * enable.
   */
  @Deprecated
  private void connect(Config settings)
  {
    // Every early return below leaves connection null. enable then skips table setup, and
    // checkConnection does nothing. A connection found dead or invalid is closed first.
    closeConnection();
    connection = null;
    PluginConfig config = settings.config;
    String sqlDriverName = config.driver.toLowerCase();
    String className = null;
    String downloadUrl = null;
    List<String> drivers = new ArrayList();
    for (String driver : config.drivers)
    {
      // Entries have the form name:class or name:class:url; the limit of 3 keeps a download URL
      // with its own colons whole in token[2].
      String[] token = driver.split(":", 3);
      String driverName = token[0];
      drivers.add(driverName);
      // The configured name is lowercased but entries are compared as written, so an entry only
      // matches if its name is lowercase; the first match wins.
      if (driverName.equals(sqlDriverName)) {
        className = token[1];
        if (token.length >= 3) {
          downloadUrl = token[2];
        }
        break;
      } } if (className == null)
    {
      logSevere("Unknown SQL driver '" + sqlDriverName + "'. Please use one of these drivers: " + Arrays.toString(drivers.toArray()));
      return;
    }
    
    logInfo("Loading SQL driver: " + sqlDriverName + " (" + className + ')');
    String libPath = "lib" + File.separatorChar + sqlDriverName + ".jar";
    String dataPath = host.getDataFolder() + File.separator + sqlDriverName + ".jar";
    Driver driver = null;
    // The order of tries is the classpath, then lib/<name>.jar, then <data folder>/<name>.jar; a
    // jar that does not exist yields null and the next path is tried.
    try {
      driver = (Driver)Class.forName(className).newInstance();
      logInfo("Loaded " + sqlDriverName + " from classpath.");
    } catch (Exception exception) {
      for (String path : new String[] { libPath, dataPath }) {
        try {
          Driver loadedDriver = loadDriverClass(className, path);
          if (loadedDriver != null) {
            driver = loadedDriver;
            break;
          }
        } catch (Exception exception2) {
          logInfo("Failed to load driver from " + path + ':');
          exception2.printStackTrace();
        }
      }
    }
    // If no download URL is known, the data-folder jar is still tried once more below, and a null
    // result there ends connect with connection null.
    if (driver == null) {
      logInfo("Driver for " + sqlDriverName + " not found.");
      if (downloadUrl != null) {
        logInfo("Download URL for " + sqlDriverName + ": " + downloadUrl);
        logInfo("Downloading " + sqlDriverName + " driver...");
        try {
          FileDownloader.download(dataPath, downloadUrl);
        } catch (Exception e) {
          logSevere("Failed to download " + sqlDriverName + " driver.");
          e.printStackTrace();
          return;
        }
        logInfo("Downloaded " + sqlDriverName + " driver successfully.");
      }
      try
      {
        driver = loadDriverClass(className, dataPath);
        if (driver == null) {
          logSevere("Driver is missing! Plugin will not be loaded.");
          return;
        }
        logInfo("Loaded " + sqlDriverName + " driver!");
      } catch (Exception e) {
        logSevere("Failed to load " + sqlDriverName + " driver.");
        e.printStackTrace();
        return;
      }
    }
    String address = config.address;
    
    // At this point only the sqlite driver counts; for it the default server address is replaced
    // by welsara.sqlite in the data folder, and that path is saved to the config.
    sqlite = sqlDriverName.equals("sqlite");
    
    if (sqlite) {
      if (address.equals("localhost:3306")) {
        address = new File(host.getDataFolder(), "welsara.sqlite").getPath();
        config.address = address;
        config.set("sql.address", address);
        config.save();
      }
      try {
        File sqliteFile = new File(address);
        if (!sqliteFile.exists()) {
          if (sqliteFile.createNewFile()) {
            address = sqliteFile.getAbsolutePath();
          } else {
            host.getLogger().warning("Failed to create file " + sqliteFile);
          }
        } else {
          address = sqliteFile.getAbsolutePath();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    // From here on h2 counts too; for sqlite the address no longer equals the default, so only h2
    // can get the data-folder path "welsara" below.
    sqlite = (sqlDriverName.equals("sqlite")) || (sqlDriverName.equals("h2"));
    
    if (sqlite) {
      if (address.equals("localhost:3306")) {
        address = new File(host.getDataFolder(), "welsara").getAbsolutePath();
        config.set("sql.address", address);
        config.address = address;
        config.save();
      }
    }
    Properties info = new Properties();
    info.put("user", config.username);
    info.put("password", config.password);

    info.put("autoReconnect", "true");
    info.put("useUnicode", "true");
    info.put("characterEncoding", "utf8");
    address = "jdbc:" + sqlDriverName + "://" + address;
    String finalAddress = address;
    if (!sqlite) {
      finalAddress = finalAddress + '/' + config.database;
    }
    try {
      // The loaded Driver instance is used directly, so a driver from a separate class loader
      // works without registering it with DriverManager.
      connection = driver.connect(finalAddress, info);
    } catch (SQLException e1) {
      logSevere("Failed to connect to [" + finalAddress + "] using " + sqlDriverName + " driver.");
      e1.printStackTrace();
      // The login hint is given only for server databases, since file databases do not need
      // credentials.
      boolean noLogin = (!sqlite) && config.username.isEmpty() && config.password.isEmpty();
      if (noLogin) {
        logSevere("No username and password has been provided in the configuration! Did you configure the plugin yet?");
      }
      if (!config.hasConnectedBefore) {
        logSevere("The plugin has never established a connection before.");
      }
      logSevere("Please configure: " + host.getDataFolder() + File.separatorChar + "config.yml");
      return;
    }
    // Read back from the config on success so the flag is written and saved only the first time.
    boolean hasConnectedBefore = config.getBoolean("sql.has_connected_before");
    if (!hasConnectedBefore) {
      config.set("sql.has_connected_before", true);
      config.save();
    }
    logInfo("Connected to [" + finalAddress + "].");
    connected = true;
  }
  
  /**
   * Returns null when the jar file does not exist, so callers can try the next path; any failure
   * to load or instantiate the class is rethrown unchecked.
   */
  @Nullable
  public final Driver loadDriverClass(String driver, String path) {
    if (driver == null) {
      throw new NullPointerException("driverClass");
    }
    if (path == null) {
      throw new NullPointerException("filename");
    }
    
    File file = new File(path);
    if (!file.exists()) {
      return null;
    }
    try {
      // The plugin's class loader is the parent, so classes it can see are found through it before
      // the jar is searched.
      ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
      Class<?> cls = loader.loadClass(driver);
      return (Driver)cls.newInstance();
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Clearing connected makes the start-up log lines appear again on the next enable.
   */
  @Override
  public final void disable()
  {
    closeConnection();
    connected = false;
  }

  // Unlike disable, this keeps connected set, so a reconnect does not log the start-up lines again.
  private void closeConnection()
  {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        logSevere("Failed to close SQL connection:");
        e.printStackTrace();
      }
    }
  }
  /**
   * Severe messages are logged every time, unlike logInfo, which is muted once a connection has
   * been made.
   */
  private void logSevere(String s) { host.getLogger().severe(s); } 
  private void logInfo(String s) { if (!connected) host.getLogger().info(s);
  }

  /**
   * Returns true only when the other module is a Config, which enable reads its settings from.
   */
  @Override
  public final boolean isBefore(Flags flags) {
    return flags instanceof Config;
  }

  /**
   * Returns the Config fetched by the most recent enable call, or null if enable has not run yet.
   */
  @Deprecated static final Config getSettings() {
    return settings;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites, and the cast is erased, so the original
    // checked exception is thrown unchanged; the return type lets callers write throw
    // sneakyThrow(e).
    throw (T) thrown;
  }
}
