/*
 * Tests packing a template into a zip and unpacking it into another template of the same temporary
 * web-app. Helpers either write a sample 'mykit' template with files the packer must skip, or
 * build a raw zip from name and text pairs. The raw zips let tests feed old-style packs, entries
 * that climb out of the template, and oversized packs. Refusal tests also check that nothing was
 * written.
 */
package com.obvavik.common.io;

import static com.obvavik.common.io.FilesTest.read;
import static com.obvavik.common.io.FilesTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatePackerTest {

  @TempDir
  File webapp;

  TemplatePacker packer;

  final Template mykit = new Template("mykit");

  final Template newkit = new Template("newkit");

  @BeforeEach
  void packer() {
    this.packer = new TemplatePacker(this.webapp);
  }

  /**
   * Resolves a path under the template root folder of the web-app.
   */
  File config(String path) {
    return new File(this.webapp, "WEB-INF/config/template/" + path);
  }

  /**
   * Packs 'mykit', which holds css/main.css, a member folder and a dot file.
   */
  File pack() throws IOException {
    write(config("mykit/css/main.css"), "body {}");
    write(config("mykit/member/12/doc.xml"), "<doc/>");
    write(config("mykit/.secret"), "s");
    File pack = new File(this.webapp, "mykit.zip");
    this.packer.pack(this.mykit, pack, "alice");
    return pack;
  }

  /**
   * @param entries The name and text of each entry, in turn.
   */
  File zip(String... entries) throws IOException {
    File zip = new File(this.webapp, "test.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Entries come in name and text pairs, so an odd count would fail at entries[i + 1].
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  @Test
  void packLeavesOutMemberFoldersAndDotFiles() throws IOException {
    try (ZipFile zip = new ZipFile(pack())) {
      // Only 'css/main.css' is packed: the member folder and the dot file are left out.
      assertEquals(List.of("css/main.css"), Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
      // The zip comment carries a JSON-style header that names the user and the source template.
      assertTrue(zip.getComment().startsWith("{ \"obvavik\": \""));
      assertTrue(zip.getComment().contains("\"user\": \"alice\", \"template\": \"mykit\""));
    }
  }

  @Test
  void checkUnpack() throws IOException {
    TemplatePacker.PackCheck check = this.packer.checkUnpack(this.newkit, pack());
    assertTrue(check.isObvavik());
    // The check reports where each entry would land in the target template.
    assertEquals(List.of(config("newkit/css/main.css")), check.getFiles());
  }

  @Test
  void unpackKeepsAHistoryCopy() throws IOException {
    this.packer.unpack(this.newkit, pack());
    assertEquals("body {}", read(config("newkit/css/main.css")));
    assertFalse(config("newkit/member").exists());
    // Exactly one timestamped copy should exist under the history folder for the file.
    File[] history = new File(this.webapp, "WEB-INF/history/newkit/css/main.css").listFiles();
    assertEquals(1, history.length);
    assertEquals("body {}", read(history[0]));
    // Unpacking into 'newkit' created its folder, so it is now listed next to 'mykit'.
    assertEquals(List.of(this.mykit, this.newkit), TemplateFactory.available(this.webapp));
  }

  @Test
  void isTemplatePack() throws IOException {
    assertTrue(TemplatePacker.isTemplatePack(pack()));
    assertFalse(TemplatePacker.isTemplatePack(write(new File(this.webapp, "a.zip"), "not a zip")));
  }

  @Test
  void unpackLegacyPack() throws IOException {
    // Entries use a '{KIT}' placeholder and older roots, and the asserts show the mapping: 'HTML5'
    // becomes 'html5', and psml and organization files get a 'style' folder before their name.
    this.packer.unpack(this.newkit, zip("WEB-INF/template/{KIT}/HTML5/kim/main.css", "css",
        "woconfig/{KIT}/psml/W10001/page.xml", "psml", "woconfig/{KIT}/organization/org.xml", "org"));
    assertEquals("css", read(config("newkit/html5/kim/main.css")));
    assertEquals("psml", read(config("newkit/psml/W10001/style/page.xml")));
    assertEquals("org", read(config("newkit/organization/style/org.xml")));
  }

  @Test
  void defaultTemplateIsRefused() throws IOException {
    File pack = pack();
    assertThrows(IllegalArgumentException.class, () -> this.packer.pack(Template.DEFAULT, pack, "alice"));
    assertThrows(IllegalArgumentException.class, () -> this.packer.unpack(Template.DEFAULT, pack));
    assertThrows(IllegalArgumentException.class, () -> this.packer.checkUnpack(Template.DEFAULT, pack));
  }

  @Test
  void entryOutsideTheTemplateIsRefused() throws IOException {
    File zip = zip("css/a.css", "a", "../../x.txt", "x");
    // The whole pack is refused even though its first entry is valid, so entries are checked
    // before anything is written.
    assertThrows(ZipException.class, () -> this.packer.unpack(this.newkit, zip));
    assertFalse(config("newkit").exists());
    assertFalse(new File(this.webapp, "WEB-INF/config/x.txt").exists());
  }

  @Test
  void zipBombsAreRefused() throws IOException {
    // The 2002 strings make 1001 empty entries, which must be refused as too many.
    String[] entries = new String[2002];
    for (int i = 0; i < entries.length; i += 2) {
      entries[i] = i + ".txt";
      entries[i + 1] = "";
    }
    File tooMany = zip(entries);
    assertThrows(IOException.class, () -> this.packer.unpack(this.newkit, tooMany));
    // A million equal characters compress to a tiny entry, which must be refused as too dense.
    File tooDense = zip("zeros.txt", "0".repeat(1_000_000));
    assertThrows(ZipException.class, () -> this.packer.unpack(this.newkit, tooDense));
    assertFalse(config("newkit").exists());
  }

}
