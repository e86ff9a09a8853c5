package com.obvavik.common.io;

import java.io.File;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Utilities for files relative to another folder.
 */
public final class Locations {

  private Locations() {
  }

  /**
   * Returns the File in the 'container' folder at the specified location.
   *
   * @param container The root.
   * @param location  The location.
   *
   * @return the corresponding File
   */
  public static @Nullable File toFile(File container, String location) {
    File f = new File(container, location);
    // Locations without '..' are returned without a containment check. The substring test also
    // catches names such as 'a..b', which then go through the check below.
    if (Locations.isSafe(location)) {
      return f;
    }
    return isDescendantOf(container, f)? f : null;
  }

  /**
   * Returns the location of the file within the specified root folder relatively
   * to it.
   *
   * @param container The root.
   * @param file         A file within the specified root.
   *
   * @return The path relative to the root.
   */
  public static @Nullable String toLocation(File container, @Nullable File file) {
    if (file == null)
      return null;
    // the simple case
    if (file.toPath().startsWith(container.toPath())) {
      // The prefix is tested on whole name elements of the paths as given, and the result usually
      // keeps a leading separator. Example: container '/data' and file '/data/a/b.txt' give '/a/b.txt'.
      return file.getPath().substring(container.getPath().length()).replace('\\', '/');
    }
    // try to 'absoluteize' both
    final File c = container.isAbsolute()? container : container.getAbsoluteFile();
    final File f = file.isAbsolute()? file : file.getAbsoluteFile();
    if (f.toPath().startsWith(c.toPath())) {
      return f.getPath().substring(c.getPath().length()).replace('\\', '/');
    }
    return null;
  }

  /**
   * Tests if the specified 'file' is within the specified 'container' folder.
   *
   * @return <code>true</code> if 'file' is a descendant of 'container';
   *         <code>false</code> otherwise.
   */
  public static boolean isDescendantOf(File container, File file) {
    Path c = container.toPath().toAbsolutePath().normalize();
    Path f = file.toPath().toAbsolutePath().normalize();
    return f.startsWith(c);
  }

  /**
   * Indicates if a location is safe.
   *
   * <p>A location is considered to be safe if it does not reference a folder outside
   * a parent folder. For instance, {@code ../something.txt} is not safe where {@code ./something.txt}
   * is safe.
   *
   * @param location The location
   *
   * @return <code>true</code> if the location is safe
   * <code>false</code> otherwise.
   */
  public static boolean isSafe(String location) {
    return !location.contains("..");
  }

  /**
   * Example: 'a/b\c.txt' gives 'c.txt'. A location with no separator is returned whole.
   */
  public static String getFilename(String location) {
    int index = indexOfLastSeparator(location);
    return location.substring(index + 1);
  }

  /**
   * The trailing separator is kept: 'a/b/c.txt' gives 'a/b/', and no separator gives ''.
   */
  public static String getFolder(String location) {
    int index = indexOfLastSeparator(location);
    return location.substring(0, index + 1);
  }

  /**
   * Both separators count on every platform. Returns -1 when neither occurs.
   */
  private static int indexOfLastSeparator(String filename) {
    int lastUnixPos = filename.lastIndexOf('/');
    int lastWindowsPos = filename.lastIndexOf('\\');
    return Math.max(lastUnixPos, lastWindowsPos);
  }

}
