/*
 * Holds the set of Flags modules behind the BansPlugin interface. The constructor calls
 * enableModules, which uses ClassFinder to create one instance of each Flags type, passing this
 * manager to its BansPlugin constructor. It then drops inactive modules, reorders the rest with
 * isBefore, stores the array and enables each one in order. getModule and disableModules walk that
 * stored array. getPlugin returns null here, and BukkitBootstrap overrides it.
 */
package welsara;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class ModuleManager implements BansPlugin {
   @Deprecated
   public final File dataFolder = new File(System.getProperty("reflectlib.welsara.data_folder", "."));
   public final Logger logger = Logger.getLogger("ReflectManager");
   private Flags[] modules;
   private ClassFinder reflector = new ClassFinder();
   /**
    * Stays null until initialize is called.
    */
   private static ModuleManager instance;
   @Deprecated
   public static int flag;

   public ModuleManager() {
      this.enableModules();
   }

   public static final ModuleManager getInstance() {
      return instance;
   }

   public static final void initialize(String... args) {
      // The arguments are ignored; each call replaces the instance with a new manager, which loads
      // and enables its own modules again.
      instance = new ModuleManager();
   }

   @Deprecated
   public final Flags[] loadModules() {
      List list = this.getReflector().instantiateAllWithTypes(Flags.class, new Class[]{BansPlugin.class}, new Object[]{this});

      // drop modules that should not load, then reorder the rest by precedence
      for (int i = 0; i < list.size(); ++i) {
         Flags module = (Flags) list.get(i);
         boolean load;
         try {
            load = module.isActive();
         } catch (RuntimeException e) {
            ExceptionHook.handle();
            ExceptionHook.handle();
            throw e;
         }

         // Removing an item shifts later items left, so i is decremented to check the item that
         // now sits at the same index.
         if (!load) {
            try {
               list.remove(module);
            } catch (RuntimeException e) {
               ExceptionHook.handle();
               throw e;
            }
            --i;
            continue;
         }

         // Every pair is compared, the module itself included. For example, with [A, B] where
         // A.isBefore(B) is true, A and B swap places to give [B, A]. A swap can move a module
         // past the outer index, so it may be checked again.
         for (int j = 0; j < list.size(); ++j) {
            Flags other = (Flags) list.get(j);
            boolean before;
            try {
               before = module.isBefore(other);
            } catch (RuntimeException e) {
               ExceptionHook.handle();
               throw e;
            }

            if (before) {
               int index;
               try {
                  index = list.indexOf(module);
               } catch (RuntimeException e) {
                  ExceptionHook.handle();
                  throw e;
               }

               int otherIndex = list.indexOf(other);
               list.set(index, other);
               list.set(otherIndex, module);
            }
         }
      }

      return (Flags[]) list.toArray(new Flags[list.size()]);
   }

   public final void disableModules() {
      for (Flags module : this.getModules()) {
         module.disable();
      }
   }

   public final void enableModules() {
      // Each call builds fresh module instances and replaces the array; modules already enabled
      // are not disabled here.
      this.modules = this.loadModules();
      for (Flags module : this.getModules()) {
         module.enable();
      }
   }

   public final Logger getLogger() {
      return this.logger;
   }

   public Plugin getPlugin() {
      return null;
   }

   @Deprecated
   public final ClassFinder getReflector() {
      return this.reflector;
   }

   public final File getDataFolder() {
      return this.dataFolder;
   }

   /**
    * Returns the first module whose class equals the given type or is a subtype of it, or null
    * when none matches.
    */
   public final <T extends Flags> T getModule(Class<T> type) {
      // Matching follows the stored order, so when several modules fit the type, load order
      // decides which one is returned.
      for (Flags module : this.getModules()) {
         try {
            if (type.isAssignableFrom(module.getClass())) {
               return (T) module;
            }
         } catch (RuntimeException e) {
            ExceptionHook.handle();
            throw e;
         }
      }

      return null;
   }

   public final Flags[] getModules() {
      return this.modules;
   }
}
