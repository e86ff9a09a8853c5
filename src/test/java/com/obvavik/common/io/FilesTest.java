/*
 * Tests the Files helpers on a small tree that is rebuilt in a temporary folder before each test.
 * They cover copying to files and streams, deleting, turning files into relative paths, checking
 * and resolving descendants, and listing. Several cases use a sibling folder whose name starts
 * with the root's name, to show that containment is judged by path segments rather than by string
 * prefix. Paths with '..' show that paths are normalized first.
 */
package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class FilesTest {

  /**
   * JUnit creates this folder for each test and removes it afterwards.
   */
  @TempDir
  File root;

  File a;

  /**
   * root/a.txt, root/.hidden, root/sub/b.txt and root/sub/c.txt
   */
  @BeforeEach
  void tree() throws IOException {
    this.a = write(new File(this.root, "a.txt"), "a");
    write(new File(this.root, ".hidden"), "h");
    write(new File(this.root, "sub/b.txt"), "b");
    write(new File(this.root, "sub/c.txt"), "c");
  }

  /**
   * Creates any missing parent folders first; TemplatePackerTest shares this helper through a
   * static import.
   */
  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text);
    return file;
  }

  static String read(File file) throws IOException {
    return java.nio.file.Files.readString(file.toPath());
  }

  @Test
  void copy() throws IOException {
    File target = new File(this.root, "new/folder/a.txt");
    Files.copy(this.a, target);
    assertEquals("a", read(target));
    write(this.a, "a2");
    // An existing target is refused unless REPLACE_EXISTING is passed.
    assertThrows(FileAlreadyExistsException.class, () -> Files.copy(this.a, target));
    Files.copy(this.a, target, StandardCopyOption.REPLACE_EXISTING);
    assertEquals("a2", read(target));
    // A bare relative name has no parent folder and resolves against the working directory, so the
    // copy must cope with a null parent; the file is removed in finally because it lies outside
    // the temporary folder.
    File bare = new File(this.root.getName() + ".txt");
    try {
      Files.copy(this.a, bare);
      assertEquals("a2", read(bare));
    } finally {
      bare.delete();
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Files.copy(this.a, out);
    assertArrayEquals("a2".getBytes(StandardCharsets.UTF_8), out.toByteArray());

    File fromStream = new File(this.root, "stream.txt");
    Files.copy(new ByteArrayInputStream("s".getBytes(StandardCharsets.UTF_8)), fromStream);
    assertEquals("s", read(fromStream));
  }

  @Test
  void delete() {
    Files.delete(this.a, LoggerFactory.getLogger(FilesTest.class));
    assertFalse(this.a.exists());
    Files.deleteTree(new File(this.root, "sub"), LoggerFactory.getLogger(FilesTest.class));
    assertFalse(new File(this.root, "sub").exists());
    // The dot file at the root survives, which shows that deleteTree removed only 'sub'.
    assertTrue(new File(this.root, ".hidden").exists());
  }

  @Test
  void relativePaths() throws IOException {
    // 'sub/../sub/c.txt' is normalized, so the relative path is 'sub/c.txt' with '/' separators.
    File c = new File(this.root, "sub/../sub/c.txt");
    assertEquals("sub/c.txt", Files.path(this.root, c));
    assertEquals("sub/c.txt", Files.safePath(this.root, c));
    assertEquals("", Files.path(this.root, this.root));

    File outside = this.root.getParentFile();
    // The parent and a sibling named like the root plus '2' both lie outside, although the sibling
    // shares the root's name as a string prefix.
    File sibling = new File(outside, this.root.getName() + "2/x.txt");
    for (File f : List.of(outside, sibling)) {
      assertThrows(IllegalArgumentException.class, () -> Files.path(this.root, f));
      assertThrows(IllegalArgumentException.class, () -> Files.safePath(this.root, f));
    }
  }

  @Test
  void descendants() throws IOException {
    assertTrue(Files.isDescendantOf(this.root, new File(this.root, "sub/c.txt")));
    assertFalse(Files.isDescendantOf(this.root, this.root));
    assertFalse(Files.isDescendantOf(this.root, new File(this.root + "2/c.txt")));
    assertTrue(Files.isDescendantOfSafe(this.root, "sub/../a.txt"));
    // Climbing out with '..' and back into a like-named sibling must not pass.
    assertFalse(Files.isDescendantOfSafe(this.root, "../" + this.root.getName() + "2/a.txt"));
  }

  @Test
  void listingSkipsDotNamedEntries() {
    File sub = new File(this.root, "sub");
    // File does not fix the listing order, so results are sorted before comparing; '.hidden' is
    // left out of every list and count.
    assertEquals(List.of(this.a, sub), sorted(Files.children(this.root)));
    assertEquals(List.of(this.a), Files.childrenFiles(this.root));
    assertEquals(List.of(sub), Files.childrenFolders(this.root));
    File b = new File(sub, "b.txt");
    File c = new File(sub, "c.txt");
    assertEquals(List.of(this.a, b, c), sorted(Files.descendants(this.root, true)));
    assertEquals(List.of(this.a, sub, b, c), sorted(Files.descendants(this.root, false)));

    // The counts match the lists: one file and two entries at the root, and three files and four
    // entries in the whole tree.
    assertEquals(1, Files.countChildrenFiles(this.root));
    assertEquals(2, Files.countChildren(this.root));
    assertEquals(3, Files.countDescendantsFiles(this.root));
    assertEquals(4, Files.countDescendants(this.root));
  }

  static List<File> sorted(List<File> files) {
    return files.stream().sorted().toList();
  }

  @Test
  void resolveDescendant() throws IOException {
    assertEquals(new File(this.root, "sub/b.txt"), Files.descendantFile(this.root, "sub/b.txt"));
    // The result equals the plainly resolved path, so '..' has been normalized away.
    assertEquals(this.root.toPath().resolve("a.txt"), Files.descendantPath(this.root.toPath(), "sub/../a.txt"));
    assertEquals(new File(this.root, "a.txt"), Files.safeDescendantFile(this.root, "sub/../a.txt"));

    String escape = "sub/../../" + this.root.getName() + "2/a.txt";
    // On escape, descendantFile throws IOException, while the other two throw
    // IllegalArgumentException.
    assertThrows(IOException.class, () -> Files.descendantFile(this.root, escape));
    assertThrows(IllegalArgumentException.class, () -> Files.descendantPath(this.root.toPath(), escape));
    assertThrows(IllegalArgumentException.class, () -> Files.safeDescendantFile(this.root, escape));
  }

}
