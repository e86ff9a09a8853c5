/*
 * Formats the current instant with Instant.toString, which gives UTC with a 'Z' suffix and as many
 * fraction digits as needed.
 */
package com.obvavik.common.util;

import java.time.Instant;

/**
 * Dates and times in ISO 8601 format.
 */
public final class ISO8601 {

  /**
   * Class is non-instantiable.
   */
  private ISO8601() {}

  /**
   * @return The current date and time in UTC, e.g. '2026-12-15T06:10:24.123456Z'.
   */
  public static String now() {
    return Instant.now().toString();
  }

}
