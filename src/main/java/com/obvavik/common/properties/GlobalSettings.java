/*
 * Reads the global template name from a JVM system property on each call, so a value set or
 * cleared at run time shows at once; nothing is cached.
 */
package com.obvavik.common.properties;

import org.jspecify.annotations.Nullable;

/**
 * The settings of the installation, read from JVM system properties.
 */
public final class GlobalSettings {

  /**
   * The system property naming the global template.
   */
  private static final String TEMPLATE_PROPERTY = "obvavik.template";

  /**
   * Class is non-instantiable.
   */
  private GlobalSettings() {}

  /**
   * @return The name of the global template, or <code>null</code> if none is set.
   */
  public static @Nullable String getGlobalTemplate() {
    return System.getProperty(TEMPLATE_PROPERTY);
  }

}
