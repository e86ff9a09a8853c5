/*
 * Identifies a template only by its name, so two records with the same name are equal and any
 * record named like DEFAULT counts as the default.
 */
package com.obvavik.common.io;

/**
 * A template of a web-app, known by its name.
 *
 * @param name The name of the template, which is also the name of its folder.
 */
public record Template(String name) {

  /**
   * The default template, which ends every fallback chain.
   */
  public static final Template DEFAULT = new Template("default");

  /**
   * @return <code>true</code> if this is the default template.
   */
  public boolean isDefault() {
    return isDefault(this.name);
  }

  /**
   * @param name The name of a template.
   *
   * @return <code>true</code> if the name is that of the default template.
   */
  public static boolean isDefault(String name) {
    // Compares from the constant's side, so a null name gives false rather than an exception.
    return DEFAULT.name.equals(name);
  }

}
