/*
 * Finds class names in a directory tree or a jar, keeps the ones that are concrete subtypes of a
 * given type, and builds instances of them by reflection. The path is findImplementations calling
 * scanJar, which calls collectClassNames for directories or reads jar entries, and then
 * instantiateImplementations looking up a constructor on each match. scanJar remembers its last
 * path, package and result in fields, so a repeat call with the same arguments returns the same
 * list object. setEnabled(false) stops both that reuse and further remembering. Failures are
 * printed and skipped rather than thrown.
 */
package welsara;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class ClassFinder {
   private boolean enabled = true;
   @Deprecated
   private String lastPath;
   private String lastPackage;
   /**
    * Holds the list from the last scan, which is handed back unchanged on a cache hit.
    */
   private List cachedClasses;
   @Deprecated
   public static int scanCount = 0;

   @Deprecated
   public final List collectClassNames(File directory, List classNames, String prefix) {
      File[] files = directory.listFiles();

      for(int index = 0; index < files.length; ++index) {
         File child = files[index];
         if(child.isDirectory() && !child.getPath().equals(directory.getPath())) {
            // Extends the dotted prefix per level, so directory a holding b gives prefix "a" and
            // then "a.b".
            String childPrefix = !prefix.equals("")?prefix + "." + child.getName():child.getName();
            this.collectClassNames(child, classNames, childPrefix);
         } else if(child.getName().endsWith(".class")) {
            String fileName = child.getName();
            // Strips the six characters of ".class", so "Foo.class" under prefix "a.b" becomes
            // "a.b.Foo".
            String simpleName = fileName.substring(0, fileName.length() - 6);
            classNames.add(!prefix.equals("")?prefix + "." + simpleName:simpleName);
         }
      }

      return classNames;
   }

   @Deprecated
   public final List scanJar(String path, String packageName) {
      // Jar entry names use slashes, so package "a.b" is matched as "a/b".
      String packagePath = replaceChar(packageName, '.', '/');
      // reuse the last scan when caching is on and the same jar and package are asked for
      if(this.enabled && this.cachedClasses != null && packagePath.equals(this.lastPackage) && path.equals(this.lastPath)) {
         return this.cachedClasses;
      }

      List classNames = new ArrayList();
      File file = new File(path);
      JarInputStream jarStream = null;

      try {
         if(file.isDirectory()) {
            // The package filter is not applied here, so every class under the directory is
            // returned.
            classNames = this.collectClassNames(file, classNames, "");
         } else {
            FileInputStream fileStream = new FileInputStream(file);
            try {
               jarStream = new JarInputStream(fileStream);
            } catch (IOException ex) {
               // a damaged header leaves the file open, as jarStream is still null
               fileStream.close();
               throw ex;
            }

            JarEntry entry;
            while((entry = jarStream.getNextJarEntry()) != null) {
               String entryName = entry.getName();
               // This is a plain prefix test, so "a/b" also matches entries under "a/bc/", and
               // "a/b/X.class" becomes "a.b.X".
               if(entryName.startsWith(packagePath) && entryName.endsWith(".class")) {
                  String className = replaceChar(entryName, '/', '.');
                  classNames.add(className.substring(0, className.length() - 6));
               }
            }
         }
      } catch (Exception ex) {
         // Any failure is printed, and the names gathered before it are still returned.
         ex.printStackTrace();
      } finally {
         try {
            if(jarStream != null) {
               jarStream.close();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }

      // The result is cached even when the scan stopped early on an error.
      if(this.enabled) {
         this.lastPath = path;
         this.lastPackage = packagePath;
         this.cachedClasses = classNames;
      }

      return classNames;
   }

   public final List findImplementations(String path, String packageName, Class type) {
      List implementations = new ArrayList();
      List classNames = this.scanJar(path, packageName);

      for(String className : (List<String>) classNames) {
         try {
            // Class.forName initializes the class, and catching Throwable also skips classes that
            // fail with linkage or initializer errors.
            Class candidate = Class.forName(className);
            int modifiers = candidate.getModifiers();
            // Keeps only concrete, non-interface subtypes and leaves out the requested type
            // itself.
            if(type.isAssignableFrom(candidate) && !Modifier.isAbstract(modifiers) && (!Modifier.isInterface(modifiers) && candidate != type)) {
               implementations.add(candidate);
            }
         } catch (Throwable ex) {
            // classes that cannot be loaded are skipped
         }
      }

      return implementations;
   }

   @Deprecated
   public final List instantiateAllWithTypes(Class type, Class[] parameterTypes, Object ... args) {
      // Scans the path Flags.getCodeSourcePath gives for type with an empty package, so every
      // class found there is a candidate.
      return this.instantiateImplementations(Flags.getCodeSourcePath(type), "", type, parameterTypes, args);
   }

   public final List instantiateAll(Class type, Object ... args) {
      int count = args.length;
      Class[] parameterTypes = new Class[count];

      for(int index = 0; index < count; ++index) {
         // Uses each argument's runtime class, so an Integer argument only matches a constructor
         // taking Integer, not int or Number. A null argument throws here.
         parameterTypes[index] = args[index].getClass();
      }

      return this.instantiateAllWithTypes(type, parameterTypes, args);
   }

   public final List instantiateImplementations(String path, String packageName, Class type, Class[] parameterTypes, Object ... args) {
      List implementations = this.findImplementations(path, packageName, type);
      List instances = new ArrayList();
      Constructor constructor = null;

      for(Class implementation : (List<Class>) implementations) {
         try {
            try {
               // The declared lookup comes first so that non-public constructors can be used once
               // they are made accessible.
               constructor = implementation.getDeclaredConstructor(parameterTypes);
               if(!Modifier.isPublic(constructor.getModifiers())) {
                  constructor.setAccessible(true);
               }
            } catch (Throwable ex) {
               // fall back to the public constructor lookup
               constructor = implementation.getConstructor(parameterTypes);
            }

            if(constructor == null) {
               throw new NoSuchMethodException("No valid constructors found for " + implementation.getName() + " using args " + Arrays.toString(parameterTypes));
            }

            // Errors from the constructor land in the catch below, and that implementation is left
            // out of the result.
            instances.add(constructor.newInstance(args));
         } catch (Throwable ex) {
            String constructorTypes = null;
            if(constructor != null) {
               constructorTypes = Arrays.toString(constructor.getParameterTypes());
            }

            System.err.println(implementation.getName() + " could not be constructed with " + constructorTypes);
            ex.printStackTrace();
         }
      }

      return instances;
   }

   /**
    * When disabled, scanJar neither reuses nor updates its cached result.
    */
   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Returns a new string with every occurrence of from replaced by to.
    */
   private final String replaceChar(String text, char from, char to) {
      char[] chars = text.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         if(chars[index] == from) {
            chars[index] = to;
         }
      }

      return new String(chars);
   }

   public static int currentSeconds() {
      // Divides current epoch milliseconds by TimeConstants.MILLIS_PER_SECOND and narrows the
      // result to int.
      return (int)(System.currentTimeMillis() / TimeConstants.MILLIS_PER_SECOND);
   }
}
