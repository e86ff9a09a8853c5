/*
 * Tests the Locations helpers: mapping paths inside a container folder to files and back, spotting
 * paths that climb out, and splitting a path into folder and file name.
 */
package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationsTest {

  @TempDir
  File container;

  @Test
  void toFileAndLocation() {
    File file = Locations.toFile(this.container, "a/b.txt");
    assertEquals(new File(this.container, "a/b.txt"), file);
    assertEquals("/a/b.txt", Locations.toLocation(this.container, file));
    // A '..' that stays inside is kept as written, while one that climbs out of the container
    // gives null, as does a file outside it.
    assertEquals(new File(this.container, "a/../b.txt"), Locations.toFile(this.container, "a/../b.txt"));
    assertNull(Locations.toFile(this.container, "a/../../b.txt"));
    assertNull(Locations.toLocation(this.container, this.container.getParentFile()));
  }

  @Test
  void isSafe() {
    assertTrue(Locations.isSafe("./something.txt"));
    assertFalse(Locations.isSafe("../something.txt"));
  }

  @Test
  void filenameAndFolder() {
    // Both slash and backslash count as separators, and the folder keeps its trailing slash or is
    // empty.
    assertEquals("c.txt", Locations.getFilename("a/b\\c.txt"));
    assertEquals("c.txt", Locations.getFilename("c.txt"));
    assertEquals("a/b/", Locations.getFolder("a/b/c.txt"));
    assertEquals("", Locations.getFolder("c.txt"));
  }

}
