package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the processes related to packing and unpacking template files.
 *
 */
public final class TemplatePacker {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TemplatePacker.class);

  /**
   * What is the path of a template file in a ZIP package?
   *
   * For instance: WEB-INF/template/mykit/html5/kim/main.css
   *
   * Captures: mykit, html5, kim/main.css
   */
  private static final Pattern TEMPLATE_FILE_PATH = Pattern.compile("WEB-INF\\/template\\/([^\\/]+)\\/([^\\/]+)\\/(.+)");

  /**
   * What is the path of a document style in a ZIP package?
   *
   * For instance: woconfig/8664911587615849234/psml/W10001/pageStyle.tree.xml
   *
   * Captures: 8664911587615849234, W10001, pageStyle.tree.xml
   */
  private static final Pattern DOCUMENT_STYLE_PATH = Pattern.compile("woconfig\\/([^\\/]+)\\/psml\\/([^\\/]+)\\/(.+)");

  /**
   * What is the path of a organization style in a ZIP package?
   *
   * For instance: woconfig/8664911587615849234/organization/organization.tree.xml
   *
   * Captures: 8664911587615849234, organization.tree.xml
   */
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("woconfig\\/([^\\/]+)\\/organization\\/(.+)");

  /**
   * Ends with a slash because template names and entry paths are appended to it directly.
   */
  private static final String TEMPLATE_FOLDER = "WEB-INF/config/template/";

  /**
   * Max number of entries in a ZIP package
   */
  private final static int MAX_ENTRIES = 1000;

  /**
   * Max size we allow uncompressed
   */
  private final static long MAX_UNCOMPRESSED_SIZE = 100_000_000L; // 100Mb

  /**
   * Max ratio between uncompressed and compressed data
   */
  private final static long MAX_RATIO = 100;

  /**
   * Filter used when selecting files to pack.
   */
  private final static FileFilter FILTER = f -> {
    // Exclude member folders as they point to documents
    File parent = f.getParentFile();
    // Anything inside a numeric folder under 'member' is excluded, so the whole 'member/123'
    // subtree is skipped. A non-numeric name such as 'member/list' is kept.
    if ("member".equals(parent.getParentFile().getName())) {
      try {
        Long.parseLong(parent.getName());
        return false;
      } catch(NumberFormatException ex) {
        // not a member folder
      }
    }
    // Dot-prefixed, unreadable and hidden entries are skipped.
    return !f.getName().startsWith(".") && f.canRead() && !f.isHidden();
  };

  /**
   * The web-app
   */
  private final File webapp;

  /**
   * Creates a new helper for the given webapp.
   *
   * @param webapp The webapp - cannot be <code>null</code>
   */
  public TemplatePacker(File webapp) {
    this.webapp = webapp;
  }


  /**
   * Packs a template into the specified file.
   *
   * <p>The folder structure inside the template folder is maintained and all file names are used without modification.
   *
   * <p>If there is no file to pack, the ZIP file is not created.
   *
   * <p>A packed template is in fact just a regular zip file, except for a few differences:
   * <ul>
   *   <li>The '{KIT}' is replaced with the actual kit name when unpacked.</li>
   *   <li>Files are never renamed when unpack.</li>
   *   <li>Entries starting with '__MACOSX' or 'META-INF' are ignored when unpacked.</li>
   * </ul>
   *
   * @param kit  The kit to pack
   * @param pack The zipped template file
   * @param username the name of the user creating the pack
   *
   * @throws IOException If thrown while creating the ZIP file or copying files into the ZIP.
   */
  public void pack(Template kit, File pack, String username) throws IOException {
    if (kit.isDefault())
      throw new IllegalArgumentException("Cannot pack default template");

    // Canonical form, so the prefix test in Files.path, which also canonicalizes each file, lines
    // up.
    File template = TemplateFiles.getTemplateDirectory(kit, this.webapp).getCanonicalFile();

    List<File> files = new ArrayList<>();
    collect(template, files);
    // Only zip the file if there are files
    if (!files.isEmpty()) {
      // Opening the stream creates or truncates the pack, which is why this only happens once
      // there is something to write.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
        zip.setMethod(ZipOutputStream.DEFLATED);
        // Pack each file
        for (File f : files) {
          // Entry names are relative to the template folder, e.g. 'css/main.css'. On unpack they
          // take the non-legacy branch of toPath and land under the template's config folder
          // again.
          String location = Files.path(template, f);
          ZipEntry entry = new ZipEntry(location);
          zip.putNextEntry(entry);
          Files.copy(f, zip);
        }
        // The comment must be set before finish. checkUnpack recognizes packs by its opening '{
        // "obvavik":'.
        zip.setComment(getComment(kit, username));
        zip.finish();
      }
      LOGGER.info("Packed {} files for {}", files.size(), kit);
    }
  }

  /**
   * Unpacks the specified ZIP file into the kit's folder.
   *
   * <p>Files are not attempted to be renamed.
   *
   * @param template The kit.
   * @param pack     The pack to unpack
   *
   * @throws IOException If an IO error occur while unpacking the files or if the pack contains too many files
   * @throws IllegalArgumentException If the template is the default template
   */
  public void unpack(Template template, File pack) throws IOException {
    if (template.isDefault())
      throw new IllegalArgumentException("Cannot unpack in default template");
    // Counts files written, not folders.
    int count = 0;
    // Zip Bomb prevention measures
    long compressedSize = pack.length();
    long uncompressedSize = 0;

    try (ZipFile zip = new ZipFile(pack)) {

      // The entry count is checked before any entry is examined.
      if (zip.size() > MAX_ENTRIES) throw new IOException("ZIP file contain too many entries");

      // Extract individual files - we extract to the target any file in a '{KIT}' folder or directly in the folder.
      Map<ZipEntry, File> targets = new LinkedHashMap<>();

      // Every entry is validated and mapped before anything is written, so a rejected entry aborts
      // the unpack with no files extracted. The LinkedHashMap keeps ZIP order for the second pass.
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = entry.getName();

        // Zip bomb prevention measures
        long size = entry.getSize();
        // Sizes are those declared in the ZIP. An unknown size (-1) adds nothing to the total.
        if (size != -1) {
          uncompressedSize += size;
        }
        // Checked on the running total after each entry, so the pack fails as soon as either limit
        // is crossed.
        checkRatio(compressedSize, uncompressedSize);

        // System entries we ignore
        if (entryName.startsWith("__MACOSX") || entryName.startsWith("META-INF")) continue;

        // Folder entries end with '/', so their file name is empty and they pass the hidden-file
        // test below.
        String path = toPath(entry, template.name());

        // ignore invalid or hidden files
        if (path == null || Locations.getFilename(path).indexOf('.') == 0) continue;

        // Finally, check if the file resolves to a location outside the KIT
        targets.put(entry, toTargetFile(template, path, entryName));
      }

      // Now unpack these files
      for (Map.Entry<ZipEntry, File> target : targets.entrySet()) {
        ZipEntry entry = target.getKey();
        File file = target.getValue();
        // Create folders as required, so we can unpack empty folders as well
        if (entry.isDirectory()) {
          // Folder entries create the folder, including empty ones, and are neither counted nor
          // backed up.
          file.mkdirs();
          continue;
        }
        // Ensure folders exist before unpacking files
        File dir = file.getParentFile();
        if (!dir.exists()){
          dir.mkdirs();
        }

        // Copy the content of the ZIP file
        try (InputStream in = zip.getInputStream(entry)) {
          // Existing files in the template are overwritten.
          java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Back up this file
        TemplateHistory history = new TemplateHistory(template, this.webapp);
        // Each file is backed up right after it is written, keyed by its path from the web-app
        // root with a leading slash, e.g. '/WEB-INF/config/template/mykit/css/main.css'.
        history.backup("/"+ Files.path(this.webapp, file));

        count++;
      }
    }
    LOGGER.info("Unpacked {} files into {}", count, template);
  }

  /**
   * Converts a path into a file, if it resolves to a file within the template's folder.
   *
   * @param template The kit to unpack
   * @param path     The path
   * @param entryName The entry name (for the error message)
   *
   * @return The corresponding file
   *
   * @throws IOException Thrown if the file is located outside the template's folder.
   */
  private File toTargetFile(Template template, String path, String entryName) throws IOException {
    File templateDir = TemplateFiles.getTemplateDirectory(template, this.webapp);
    File file = new File(this.webapp, path);
    // This uses the canonical check, so '..' and links are resolved. A path equal to the template
    // folder itself is also rejected.
    if (!Files.isDescendantOf(templateDir, file)) {
      LOGGER.warn("ZIP entry '{}' resolves to a file outside template {}", entryName, template);
      // ZipException is an IOException, so callers handle it like other pack errors. It also
      // aborts checkUnpack.
      throw new ZipException("ZIP entry resolves to a file outside the template: " + entryName);
    }
    return file;
  }

  private @Nullable String toPath(ZipEntry entry, String template) {
    // Only names containing a '{KIT}' folder are treated as the legacy layout. Any other name is
    // taken as relative to the template folder: 'css/a.css' for 'mykit' gives
    // 'WEB-INF/config/template/mykit/css/a.css'.
    boolean isLegacy = entry.getName().contains("/{KIT}/");
    if (isLegacy) {
      // eg. WEB-INF/template/{KIT}/html5/toc/toc.css
      return adjustPathForNewStructure(entry.getName().replace("/{KIT}/", "/" + template + "/"));
    } else {
      // eg.  toc/toc.css
      return TEMPLATE_FOLDER + template + "/" + entry.getName();
    }
  }

  /**
   * Adjusts the path of an entry from the old zip structure to the one supported for the new template structure.
   * <ul>
   *   <li>moves all paths under the template configuration folder</li>
   *   <li>adds `style` in the path of woconfig elements</li>
   *   <li>lowercases the second folder of template file paths</li>
   * </ul>
   *
   * Examples:
   * - woconfig/8664911587615849234/psml/W10001/pageStyle.tree.xml     -> WEB-INF/config/template/8664911587615849234/psml/W10001/style/pageStyle.tree.xml
   * - woconfig/8664911587615849234/organization/organization.tree.xml -> WEB-INF/config/template/8664911587615849234/organization/style/organization.tree.xml
   * - WEB-INF/template/mykit/HTML5/kim/main.css                       -> WEB-INF/config/template/mykit/html5/kim/main.css
   *
   * @return the adjusted path or <code>null</code> if the path has an incorrect structure
   */
  private @Nullable String adjustPathForNewStructure(String path) {

    Matcher templateFile = TEMPLATE_FILE_PATH.matcher(path);
    Matcher documentStyle = DOCUMENT_STYLE_PATH.matcher(path);
    Matcher organizationStyle = ORGANIZATION_STYLE_PATH.matcher(path);

    // The first matching pattern is used. Only the second segment is lowercased; the template name
    // and the rest keep their case.
    if (templateFile.matches()) {
      // the folder directly under the template is kept in lowercase
      path = TEMPLATE_FOLDER + templateFile.group(1) + "/" + templateFile.group(2).toLowerCase() + "/" + templateFile.group(3);
    } else if (documentStyle.matches()) {
      // document configuration files are now in the style folder of their psml folder
      path = TEMPLATE_FOLDER + documentStyle.group(1) + "/psml/" + documentStyle.group(2) + "/style/" + documentStyle.group(3);
    } else if (organizationStyle.matches()) {
      // configuration files are now at the top level folder organization/style
      path = TEMPLATE_FOLDER + organizationStyle.group(1) + "/organization/style/" + organizationStyle.group(2);
    } else {
      // this path has an incorrect structure
      path = null;
    }
    return path;
  }

  /**
   * Checks a pack to unpack.
   *
   * @param template The kit
   * @param pack     The pack
   */
  public PackCheck checkUnpack(Template template, File pack) throws IOException {
    if (template.isDefault())
      throw new IllegalArgumentException("Cannot check unpack in default kit");

    PackCheck check = new PackCheck();

    long compressedSize = pack.length();
    long uncompressedSize = 0;

    try (ZipFile zip = new ZipFile(pack)) {
      if (zip.size() > MAX_ENTRIES) throw new ZipException("ZIP file contain too many entries");

      String comment = zip.getComment();
      // Must match the opening written by getComment.
      if (comment != null && comment.startsWith("{ \"obvavik\":")) {
        check.isObvavik = true;
      }

      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // A legacy '{KIT}' entry also marks the pack as ObvaVik, even without a comment.
        if (entry.getName().startsWith("WEB-INF/template/{KIT}/")) {
          check.isObvavik = true;
        }
        // Zip Bomb prevention measures
        long size = entry.getSize();
        if (size != -1) {
          uncompressedSize += size;
        }
        checkRatio(compressedSize, uncompressedSize);

        // We don't want folders and ZIP entry in the list
        if (entry.isDirectory()
         || entry.getName().startsWith("META-INF")
         || entry.getName().startsWith("__MACOSX")) continue;

        // Ignore hidden files in list
        String name = Locations.getFilename(entry.getName());
        // Folder entries were skipped above, so unlike unpack the list holds files only.
        if (name.indexOf('.') == 0) continue;


        String path = toPath(entry, template.name());

        // ignore invalid files
        if (path == null) continue;

        // An entry outside the template throws instead of being skipped, so the whole check fails.
        check.files.add(toTargetFile(template, path, entry.getName()));
      }
    }
    return check;
  }

  /**
   * Checks a pack file is a valid template pack.
   *
   * @param pack The pack
   */
  public static boolean isTemplatePack(File pack) {
    try (ZipFile zip = new ZipFile(pack)) {
      zip.getComment();
      // This only checks that the file opens as a ZIP and is within the entry limit; the contents
      // are not inspected.
      return zip.size() <= MAX_ENTRIES;
    } catch (IOException ex) {
      LOGGER.warn("Invalid pack '" + pack.getName() + "'", ex);
      return false;
    }
  }


  private void checkRatio(long compressedSize, long uncompressedSize) throws ZipException {
    // The limits apply to the declared sizes summed so far.
    if (uncompressedSize > MAX_UNCOMPRESSED_SIZE) {
      throw new ZipException("Uncompressed data exceeds maximum size allowed");
    }
    // Integer division against the pack's size on disk. Example: a 50,000-byte pack fails once the
    // total reaches 5,050,000 bytes, since 5,050,000 / 50,000 = 101.
    if (uncompressedSize / compressedSize > MAX_RATIO) {
      throw new ZipException("Uncompressed data exceeds maximum ratio allowed");
    }
  }

  /**
   * Returns the comments attached to the ZIP file with information about the ObvaVik version and the user who
   * packed the files.
   *
   * @param kit The kit
   * @param username The user
   * @return the comment
   */
  private static String getComment(Template kit, String username) {
    // The opening '{ "obvavik":' is what checkUnpack tests for.
    return "{ \"obvavik\": \""+Settings.getObvaVikVersion()+"\""
          + ", \"user\": \""+username+"\""
          + ", \"template\": \""+kit.name()+"\""
          + ", \"created\": \""+ISO8601.now()+"\" }";
  }

  /**
   * Depth-first. Only regular files are collected, so empty folders do not end up in the pack.
   */
  private static void collect(File file, List<File> results) {
    if (file.isDirectory()) {
      File[] files = file.listFiles(TemplatePacker.FILTER);
      if (files != null) { // can be null if an I/O error occur
        for (File f : files)
          collect(f, results);
      }
    } else if (file.isFile()) {
      results.add(file);
    }
  }

  /**
   * Results when checking the validity of the pack.
   */
  public static class PackCheck {
    /**
     * Set when the pack carries the ObvaVik comment or a legacy '{KIT}' entry.
     */
    private boolean isObvavik = false;
    private final List<File> files = new ArrayList<>();

    public boolean isObvavik() {
      return this.isObvavik;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<File> getFiles() {
      return this.files;
    }
  }

}
