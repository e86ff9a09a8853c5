/*
 * Copies a template file into a per-template history folder, under a subfolder named after the
 * file's path within the template and a file named after the current time. backup first turns the
 * web-app path into a path relative to the template's folder, so files of other templates are
 * refused, and only then copies. Each call writes a new time-named copy beside earlier ones.
 */
package com.obvavik.common.io;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

/**
 * Keeps copies of the files of a template as they were written.
 *
 * <p>A copy of the template file 'css/main.css' of 'mykit' goes to
 * 'WEB-INF/history/mykit/css/main.css/[time of the backup]', so earlier copies are kept.
 */
public final class TemplateHistory {

  /**
   * The folder holding the history of each template, relative to the web-app.
   */
  private static final String HISTORY_FOLDER = "WEB-INF/history/";

  private final Template template;

  private final File webapp;

  /**
   * Creates the history of a template.
   *
   * @param template The template.
   * @param webapp   The web-app location.
   */
  public TemplateHistory(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * Keeps a copy of the specified template file as it now stands.
   *
   * @param path The path of the file from the web-app root, e.g. '/WEB-INF/config/template/mykit/css/main.css'.
   *
   * @throws IOException If the copy cannot be written.
   * @throws IllegalArgumentException If the file is not in the template's folder.
   */
  public void backup(String path) throws IOException {
    File file = new File(this.webapp, path);
    // Files.path throws IllegalArgumentException when the file lies outside the template folder;
    // for example, '/WEB-INF/config/template/mykit/css/main.css' in 'mykit' gives 'css/main.css'.
    String location = Files.path(TemplateFiles.getTemplateDirectory(this.template, this.webapp), file);
    // ':' is not allowed in file names on every platform
    String time = ISO8601.now().replace(':', '-');
    Files.copy(file, new File(this.webapp, HISTORY_FOLDER + this.template.name() + "/" + location + "/" + time));
  }

}
