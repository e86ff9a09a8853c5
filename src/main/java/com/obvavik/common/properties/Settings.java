/*
 * Reads the library version from a properties resource each time it is asked, and falls back to
 * 'unknown'.
 */
package com.obvavik.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the library itself.
 */
public final class Settings {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /**
   * The resource holding the version, filled in by the build.
   */
  private static final String VERSION_RESOURCE = "version.properties";

  /**
   * Class is non-instantiable.
   */
  private Settings() {}

  /**
   * @return The version of the library, or 'unknown' if its resource cannot be read.
   */
  public static String getObvaVikVersion() {
    Properties properties = new Properties();
    // A relative resource name resolves against the package of Settings; a missing resource gives
    // null, which skips loading and leads to 'unknown'.
    try (InputStream in = Settings.class.getResourceAsStream(VERSION_RESOURCE)) {
      if (in != null) properties.load(in);
    } catch (IOException ex) {
      // A read or close failure is only logged, so callers never see an exception from this
      // method.
      LOGGER.warn("Unable to read {}: {}", VERSION_RESOURCE, ex.getMessage());
    }
    return properties.getProperty("version", "unknown");
  }

}
