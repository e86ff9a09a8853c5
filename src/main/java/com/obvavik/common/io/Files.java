package com.obvavik.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actions related to files.
 */
public final class Files {

  // Class is not instantiable
  private Files() {
  }

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Files.class);

  /**
   * Copies the specified source file to the target file. The target file will be created along with all
   * required parent directories.
   *
   * @param source  The file to copy; cannot be <code>null</code>.
   * @param target  The file to copy to; cannot be <code>null</code>.
   * @param options the options, see {@link java.nio.file.Files#copy}
   * @throws IOException If the target file cannot be written.
   */
  public static void copy(File source, File target, CopyOption... options) throws IOException {
    // Parent folders are created first because the copy does not create them. The result of mkdirs
    // is ignored, so a folder that cannot be made shows up as an IOException from the copy. The
    // absolute file always has a parent, also for a bare relative file name.
    target.getAbsoluteFile().getParentFile().mkdirs();
    // Unless REPLACE_EXISTING is among the options, an existing target makes the copy fail instead
    // of being overwritten.
    java.nio.file.Files.copy(source.toPath(), target.toPath(), options);
  }

  /**
   * Copies the specified source file to the output stream.
   *
   * @param source The file to copy; cannot be <code>null</code>.
   * @param out    The output stream; cannot be <code>null</code>.
   * @throws IOException If the target file cannot be written.
   */
  public static void copy(File source, OutputStream out) throws IOException {
    // The stream is written to but not closed, so callers such as the ZIP packer can keep writing
    // further entries to it.
    java.nio.file.Files.copy(source.toPath(), out);
  }

  /**
   * Creates the file from the contents of the supplied input stream.
   *
   * @param source The input stream; cannot be <code>null</code>.
   * @param out    The file to write to; cannot be <code>null</code>.
   * @throws IOException If the stream cannot be read or the file written.
   */
  public static void copy(InputStream source, File out) throws IOException {
    // No copy options are passed, so this fails if the file already exists. The input stream is
    // read to its end but not closed here.
    java.nio.file.Files.copy(source, out.toPath());
  }

  /**
   * Delete the given file and log errors to the specified logger.
   *
   * <p>If the file cannot be deleted, an error is logged to the specified
   * logger. The error message is the exception message of the underlying exception.
   *
   * @param f      the file to delete.
   * @param logger where to log errors
   *
   */
  public static void delete(File f, Logger logger) {
    // A missing file is not an error: nothing is deleted and nothing is logged.
    if (!f.exists()) return;
    try {
      // Failures are logged instead of thrown, so the caller cannot tell whether the file is gone.
      // A non-empty folder cannot be deleted this way.
      java.nio.file.Files.delete(f.toPath());
    } catch (IOException ex) {
      // Only the file name is logged, not its full path.
      logger.error("Unable to delete file {} due to: {}", f.getName(), ex.getMessage());
    }
  }

  /**
   * Deletes the file or all its children and log errors to the specified logger.
   *
   * <p>If the file cannot be deleted, an error is logged to the specified
   * logger. The error message is the exception message of the underlying exception.
   *
   * @param file the file to delete or its children
   * @param logger where to log errors
   */
  public static void deleteTree(File file, Logger logger) {
    if (!file.exists()) return;
    try {
      // Folders go through a tree walk because a single delete fails on a non-empty folder. Any
      // IOException from the walk is logged rather than thrown.
      if (file.isDirectory()) {
        deleteFolder(file);
      } else {
      java.nio.file.Files.delete(file.toPath());
      }
    } catch (IOException ex) {
      logger.error("Unable to delete file {} due to: {}", file.getName(), ex.getMessage());
    }
  }

  /**
   * Deletes a folder and all of its content
   *
   * @param path the folder to delete
   * @throws IOException if an error occur
   */
  public static void deleteFolder(File path) throws IOException {
    // Children are deleted before their folder: files in visitFile, folders in postVisitDirectory
    // once their contents are gone. Symbolic links are not followed by default, so a link is
    // removed itself and its target is left alone.
    java.nio.file.Files.walkFileTree(path.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // An IOException here does not go through handleException. It ends the walk and propagates
        // to the caller.
        java.nio.file.Files.delete(file);
        return FileVisitResult.CONTINUE;
      }
      @Override
      public FileVisitResult visitFileFailed(Path file, @Nullable IOException e) {
        return handleException(e);
      }
      private FileVisitResult handleException(@Nullable IOException ex) {
        if (ex != null) {
          LOGGER.error("Error deleting file: {}", ex.getMessage());
        }
        // Any failure stops the whole walk, so part of the tree may already be deleted when this
        // returns.
        return FileVisitResult.TERMINATE;
      }
      @Override
      public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException e) throws IOException {
        // A folder whose listing failed is not deleted, and the walk terminates instead.
        if (e != null) return handleException(e);
        java.nio.file.Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Returns the path from 'root' to the specified 'file'.
   *
   * @param root The root directory.
   * @param file The file.
   *
   * @return The relative path of 'file' to 'root' using forward slashes
   *          regardless of platform.
   *
   * @throws IOException              If an I/O error occurs while getting the file
   *                                  paths.
   * @throws IllegalArgumentException If 'file' is not within 'root'.
   */
  public static String path(File root, File file) throws IOException {
    // Canonical paths resolve '.', '..' and symbolic links, so both sides are compared in the same
    // form. This may touch the file system, hence the IOException.
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    // The separator is appended so that a sibling such as '/data/kit2' is not taken to be inside
    // '/data/kit'. A root that already ends with a separator, such as a file system root, is used
    // as is. Example: root '/data/kit' and file '/data/kit/css/main.css' give 'css/main.css'.
    String prefix = from.endsWith(File.separator) ? from : from + File.separator;
    // The root itself maps to the empty path.
    if (to.equals(from)) return "";
    else if (to.startsWith(prefix)) return to.substring(prefix.length()).replace("\\", "/");
    else throw new IllegalArgumentException("Cannot determine the path between the specified files.");
  }

  /**
   * Returns the path from 'root' to the specified 'file'.
   *
   * @param root The root directory.
   * @param file The file.
   *
   * @return The relative path of 'file' to 'root' using forward slashes
   *          regardless of platform.
   *
   * @throws IllegalArgumentException If 'file' is not within 'root'.
   */
  public static String safePath(File root, File file) {
    // Unlike path, this works on the path text only. Normalize removes '.' and '..', but symbolic
    // links are not resolved and no I/O takes place.
    Path rootPath = root.toPath().toAbsolutePath().normalize();
    Path filePath = file.toPath().toAbsolutePath().normalize();
    // Path.startsWith compares whole name elements, so '/data/kit2' does not start with
    // '/data/kit'. A file equal to the root gives an empty relative path.
    if (filePath.startsWith(rootPath)) {
      return rootPath.relativize(filePath).toString().replace("\\", "/");
    } else {
      throw new IllegalArgumentException("Cannot determine the path between the specified files.");
    }
  }

  /**
   * Tests if the specified 'file' is within the specified 'root' folder.
   *
   * @param root The root directory.
   * @param file The File to test.
   *
   * @return <code>true</code> if 'file' is a descendant of 'root';
   *         <code>false</code> otherwise.
   * @throws IOException If an I/O error occurs while getting the file paths.
   */
  public static boolean isDescendantOf(File root, File file) throws IOException {
    // Both paths are canonical, so '..' segments and links are resolved before comparing.
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    // Requiring a separator after the root means the root is not its own descendant, and siblings
    // that share a name prefix are excluded.
    return to.startsWith(from + File.separator);
  }

  /**
   * Tests if the specified 'file' is within the specified 'root' folder.
   *
   * @param root the root directory
   * @param file the File to test
   *
   * @return <code>true</code> if 'file' is a descendant of 'root';
   *         <code>false</code> otherwise.
   */
  public static boolean isDescendantOfSafe(File root, String file) {
    Path from = root.toPath().toAbsolutePath().normalize();
    // The string is resolved against the root, so 'a/../b.txt' becomes the root followed by
    // 'b.txt' after normalize. An absolute value replaces the root entirely.
    Path to = from.resolve(file).normalize();
    // Path.startsWith works on whole name elements rather than characters; as in isDescendantOf,
    // the root is not its own descendant.
    return to.startsWith(from) && !to.equals(from);
  }

  /**
   * Filter applied when using {@link File#listFiles(FileFilter)}.
   */
  static final FileFilter ALL_READABLE_AND_VISIBLE = file -> file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;

  /**
   * Filter applied when using {@link File#listFiles(FileFilter)}.
   */
  static final FileFilter FILES_READABLE_AND_VISIBLE = file -> file.isFile() && file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;

  /**
   * Filter applied when using {@link File#listFiles(FileFilter)}.
   */
  static final FileFilter FOLDERS_READABLE_AND_VISIBLE = file -> file.isDirectory() && file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;

  /**
   * Returns all children of the specified folder.
   * <p>
   * This method exclude files or folders that are:
   * <ul>
   *  <li>marked as 'hidden' by the system;</li>
   *  <li>start with a <code>'.'</code> (dot);</li>
   *  <li>not readable.</li>
   * </ul>
   *
   * @param dir the directory to get the files from
   *
   * @return the files in this directory; cannot be <code>null</code>.
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static List<File> children(File dir) {
    // listFiles returns null when 'dir' is not a folder or cannot be read, and that maps to an
    // empty list. The list returned otherwise is backed by the array and cannot grow.
    @NonNull File @Nullable [] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * Returns all children files of the specified folder.
   * <p>This method exclude files that are:
   * <ul>
   *  <li>marked as 'hidden' by the system;</li>
   *  <li>start with a <code>'.'</code> (dot);</li>
   *  <li>not readable;</li>
   *  <li>not a 'file' (ie. a folder).</li>
   * </ul>
   *
   * @param dir the directory to get the files from
   *
   * @return the files in this directory; cannot be <code>null</code>.
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static List<File> childrenFiles(File dir) {
    // Same null handling as children; only regular files pass the filter.
    @NonNull File @Nullable [] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * Returns all children folders of the specified folder.
   * <p>This method exclude any files of folders that are:
   * <ul>
   *  <li>marked as 'hidden' by the system;</li>
   *  <li>start with a <code>'.'</code> (dot);</li>
   *  <li>not readable;</li>
   *  <li>not a folder.</li>
   * </ul>
   *
   * @param dir the folder to get the files from
   *
   * @return the folders in this directory; cannot be <code>null</code>.
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static List<File> childrenFolders(File dir) {
    // Same null handling as children; only folders pass the filter.
    @NonNull File @Nullable [] files = dir.listFiles(FOLDERS_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * Recursively finds the descendants of the specified folder.
   *
   * @param dir       the folder to get descendants from
   * @param filesOnly when true only the files are returned
   *
   * @return the descendant files
   *
   * @throws NullPointerException if 'dir' is <code>null</code>
   */
  public static List<File> descendants(File dir, boolean filesOnly) {
    List<File> descendants = new ArrayList<>();
    // The same filter applies at every level, so a hidden or unreadable folder hides its whole
    // subtree.
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        // isDirectory follows symbolic links, so a linked folder is descended into like any other.
        if (file.isDirectory()) {
          if (!filesOnly) {
            // A folder is added before its contents, giving a depth-first, parent-first order.
            descendants.add(file);
          }
          descendants.addAll(descendants(file, filesOnly));
        } else {
          descendants.add(file);
        }
      }
    }
    return descendants;
  }

  /**
   * Counts the children files of the specified folder.
   * <p>
   * This method ignore files that are:
   * <ul>
   *  <li>marked as 'hidden' by the system;</li>
   *  <li>start with a <code>'.'</code> (dot);</li>
   *  <li>not readable;</li>
   *  <li>not a 'file' (ie. a folder).</li>
   * </ul>
   *
   * @param dir the folder to get the files from
   *
   * @return the number of children files
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static int countChildrenFiles(File dir) {
    File[] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    // Zero both for an empty folder and for a path that is not a readable folder.
    return files == null ? 0 : files.length;
  }

  /**
   * Counts the number of children of the specified folder which are readable and visible.
   *
   * @param dir the folder to get the files from
   *
   * @return the number of children
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static int countChildren(File dir) {
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    return files == null ? 0 : files.length;
  }

  /**
   * Counts the descendant files of the specified folder.
   * <p>
   * This method ignore files that are:
   * <ul>
   * <li>marked as 'hidden' by the system;</li>
   * <li>start with a <code>'.'</code> (dot);</li>
   * <li>not readable;</li>
   * <li>not a 'file' (ie. a folder).</li>
   * </ul>
   *
   * @param dir the folder to get the files from
   *
   * @return the number of descendant files
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static int countDescendantsFiles(File dir) {
    int total = 0;
    // The mixed filter is used so that folders can be descended into, but only non-folders are
    // counted. Example: a.txt, sub/b.txt and sub/c.txt give 3.
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          total += countDescendantsFiles(file);
        } else {
          total++;
        }
      }
    }
    return total;
  }

  /**
   * Counts the descendants (files and folders) of the specified folder.
   * <p>
   * This method ignore files that are:
   * <ul>
   * <li>marked as 'hidden' by the system;</li>
   * <li>start with a <code>'.'</code> (dot);</li>
   * <li>not readable.</li>
   * </ul>
   *
   * @param dir the folder to get the files from
   *
   * @return the number of descendants
   *
   * @throws NullPointerException if the 'folder' is <code>null</code>.
   *
   * @see File#listFiles()
   * @see File#listFiles(FileFilter)
   */
  public static int countDescendants(File dir) {
    int total = 0;
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        // Each child counts once, and a folder then adds its own descendants. Example: a.txt and
        // sub/b.txt give 3: a.txt, sub and sub/b.txt.
        total++;
        if (file.isDirectory()) {
          total += countDescendants(file);
        }
      }
    }
    return total;
  }

  /**
   * Finds the file at the specified path relative to the base folder and ensures
   * that it is a child of the specified folder.
   *
   * @param base the base folder
   * @param path the relative path of the file to return
   *
   * @return a descendant File
   * @throws IOException if it results in a file outside the base folder or
   *                     if an I/O error occurs
   *
   * @throws NullPointerException if either argument is <code>null</code>.
   */
  public static File descendantFile(File base, String path) throws IOException {
    // The File returned is built from the raw arguments, not its canonical form, so it keeps any
    // '..' segments that stay inside the base.
    File descendant = new File(base, path);
    String basePath = base.getCanonicalPath();
    String descendantPath = descendant.getCanonicalPath();
    // Same boundary rule as path: a separator is appended unless already present, and the base
    // itself is accepted. Example: base '/data/kit' with path '../kit2/a.txt' resolves to
    // '/data/kit2/a.txt' and is rejected.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!descendantPath.equals(basePath) && !descendantPath.startsWith(prefix)) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IOException("Path results in a file outside base folder");
    }
    return descendant;
  }

  /**
   * Finds the path at the specified location relative to the base path and ensures
   * that it is within the base path.
   *
   * @param base the base path
   * @param path the relative path of the file to return
   *
   * @return a descendant path
   * @throws IllegalArgumentException if it results in a path outside the base folder
   *
   * @throws NullPointerException if either argument is <code>null</code>.
   */
  public static Path descendantPath(Path base, String path) throws IllegalArgumentException {
    // The base is not made absolute here, so a relative base gives a relative result. An absolute
    // 'path' replaces the base in resolve and then fails the check unless it lies under the base.
    Path descendant = base.resolve(path).normalize();
    if (!descendant.startsWith(base.normalize())) {
      throw new IllegalArgumentException("Path results in a file outside base folder");
    }
    return descendant;
  }

  /**
   * Finds the file at the specified path relative to the base folder and ensures
   * that it is a child of the specified folder.
   *
   * @param base the base folder
   * @param path the relative path of the file to return
   *
   * @return a descendant File
   * @throws IllegalArgumentException if it results in a file outside the base folder
   *
   * @throws NullPointerException if either argument is <code>null</code>.
   */
  public static File safeDescendantFile(File base, String path) {
    // Containment is judged on the path text: normalize removes '..', but symbolic links are not
    // resolved.
    Path basePath = base.toPath().toAbsolutePath().normalize();
    Path descendantPath = basePath.resolve(path).normalize();
    if (!descendantPath.startsWith(basePath)) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IllegalArgumentException("Path results in a file outside base folder");
    }
    // The returned File is absolute and normalized, unlike the one built in descendantFile.
    return descendantPath.toFile();
  }

}
