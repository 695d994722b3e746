/*
 * Scans a directory tree for files whose names end with a given suffix and reports either the
 * latest or the earliest modification time among them. Each public entry point fixes the suffix
 * and a seed value. The domain-file search starts at 0 so that any real timestamp beats it, and
 * the Java-file search starts at Long.MAX_VALUE so that any real timestamp is earlier. Both
 * private searches first check matching files in the current directory, then recurse into
 * subdirectories, passing the running value down. The class holds no state.
 */
package com.calvitro.kernel.codegenerator;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public final class FileUtil {

  private static final String JAVA_FILE_SUFFIX = ".java";

  private static final String DOMAIN_FILE_SUFFIX = "-domain.xml";

  /**
   * Blocks instantiation; when assertions are enabled, reaching this constructor by reflection
   * fails.
   */
  private FileUtil() {

    assert false;

  }
  /**
   * Find the newest timestamp in all domain files
   *
   * @param rootDir directory searched recursively
   * @return newest modification time, or the current time if rootDir does not exist
   */
  public static long getNewestDomainFileTimestamp(final File rootDir) {

    // If rootDir exists but holds no domain file, the seed 0 comes back unchanged.
    return findNewestFile(rootDir, DOMAIN_FILE_SUFFIX, 0L);
  }

  private static long findNewestFile(final File rootDir, final String pattern, final long time) {

    long timestamp = time;
    // A missing root reports the current time rather than 0, so a missing tree reads as newest.
    // Subdirectories reached by recursion come from listFiles, so they exist and never take this
    // branch.
    if (!rootDir.exists()) {
      return new Date().getTime();
    }

    FileFilter dirFilter = new FileFilter() {

      @Override
      public boolean accept(final File pathname) {

        return pathname.isDirectory();
      }
    };

    FileFilter patternFIleFilter = new FileFilter() {

      @Override
      public boolean accept(final File pathname) {

        // Only the file name's suffix is tested, so "a-domain.xml" matches, while a directory with
        // that name is excluded by isFile.
        return pathname.isFile() && pathname.getName().endsWith(pattern);
      }
    };

    File[] files = rootDir.listFiles(patternFIleFilter);
    for (File file : files) {
      long lastModification = file.lastModified();
      if (lastModification > timestamp) {
        timestamp = lastModification;
      }
    }

    File[] directories = rootDir.listFiles(dirFilter);
    for (File dir : directories) {
      // The running maximum is passed as the child's seed, so the child returns at least that
      // value. For example, a parent file at 500 and a child file at 300 give a child result of
      // 500, which leaves timestamp unchanged.
      long newestFile = findNewestFile(dir, pattern, timestamp);
      if (newestFile > timestamp) {
        timestamp = newestFile;
      }
    }
    return timestamp;
  }

  /**
   * Find the oldest timestamp in all java files
   *
   * @param rootDir directory searched recursively
   * @return oldest modification time, or Long.MAX_VALUE if no java file is found
   */
  public static long getOldestJavaFileTimestamp(final File rootDir) {

    // Long.MAX_VALUE is returned when no .java file exists. File.lastModified reports 0 for an
    // unreadable file, which would then count as oldest.
    return findOldestFile(rootDir, JAVA_FILE_SUFFIX, Long.MAX_VALUE);
  }

  private static long findOldestFile(final File rootDir, final String pattern, final long time) {

    long timestamp = time;

    FileFilter dirFilter = new FileFilter() {

      @Override
      public boolean accept(final File pathname) {

        return pathname.isDirectory();
      }
    };

    FileFilter patternFIleFilter = new FileFilter() {

      @Override
      public boolean accept(final File pathname) {

        return pathname.isFile() && pathname.getName().endsWith(pattern);
      }
    };

    File[] files = rootDir.listFiles(patternFIleFilter);
    for (File file : files) {
      long lastModification = file.lastModified();
      if (lastModification < timestamp) {
        timestamp = lastModification;
      }
    }

    File[] directories = rootDir.listFiles(dirFilter);
    for (File dir : directories) {
      // Mirrors the newest-file search: the running minimum seeds the child, so the child's result
      // is never larger.
      long oldestFile = findOldestFile(dir, pattern, timestamp);
      if (oldestFile < timestamp) {
        timestamp = oldestFile;
      }
    }
    return timestamp;
  }

}
