/*
 * Maps template names to folders under one fixed folder of the web-app: one method lists the names
 * found there, and the other builds the folder path of a named template.
 */
package com.obvavik.common.io;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * Locates the files of templates in a web-app.
 */
public final class TemplateFiles {

  /**
   * The folder holding a folder for each template, relative to the web-app.
   */
  private static final String TEMPLATE_FOLDER = "WEB-INF/config/template/";

  /**
   * Class is non-instantiable.
   */
  private TemplateFiles() {}

  /**
   * Returns the names of the templates in the web-app: its visible and readable template folders.
   *
   * @param webapp The web-app location.
   *
   * @return The names in alphabetical order; empty if there is no template folder.
   */
  public static Set<String> available(File webapp) {
    // A TreeSet keeps the names sorted and drops duplicates.
    Set<String> names = new TreeSet<>();
    // Files.childrenFolders gives only folders and, as its tests show, skips dot-named entries.
    for (File folder : Files.childrenFolders(new File(webapp, TEMPLATE_FOLDER))) {
      names.add(folder.getName());
    }
    return names;
  }

  /**
   * Returns the folder of the specified template.
   *
   * @param template The template.
   * @param webapp   The web-app location.
   *
   * @return The folder 'WEB-INF/config/template/[name]' of the web-app.
   */
  public static File getTemplateDirectory(Template template, File webapp) {
    // Only builds the path; the folder need not exist.
    return new File(webapp, TEMPLATE_FOLDER + template.name());
  }

}
