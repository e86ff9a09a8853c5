package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A class used to discover templates.
 *
 */
public final class TemplateFactory {

  /**
   * Class is non-instantiable.
   */
  private TemplateFactory() {}

  /**
   * Return the list of kits available.
   *
   * @param webapp The web-app location;
   *               cannot be <code>null</code>
   * @return The available kits.
   */
  public static Collection<Template> available(File webapp) {
    // List all available kits
    Collection<Template> available = new ArrayList<>();
    Set<String> names = TemplateFiles.available(webapp);
    for (String name : names) {
      available.add(new Template(name));
    }
    return available;
  }

  /**
   * Gets the fallback chain of the template.
   *
   * @param template the template
   *
   * @return the list of kits
   */
  public static List<Template> getChain(Template template) {
    List<Template> chain = new ArrayList<>();
    // The template itself always comes first. The default template ends the chain and has no
    // fallback of its own.
    chain.add(template);
    // Check the default
    if (!template.isDefault()) {
      // Check the global kit
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      // The global template is added only when it is set, is not the default and differs from the
      // template itself, so no name appears twice. Example: 'mykit' with global 'corp' gives
      // mykit, corp, default.
      if (globalTemplate != null && !Template.isDefault(globalTemplate) && !template.name().equals(globalTemplate)) {
        chain.add(new Template(globalTemplate));
      }
      chain.add(Template.DEFAULT);
    }
    return chain;
  }

  /**
   * Returns the kit corresponding to the specified location.
   *
   * <p>If the location does not target any kit, this method return <code>null</code>.
   *
   * @param location The location to check.
   *
   * @return The kit corresponding to the given location.
   */
  public static @Nullable Template forLocation(@Nullable String location) {
    // Parent segments are rejected before matching, since '[^/]+' would otherwise accept '..' as a
    // template name.
    if (location == null || hasParentSegment(location)) {
      return null;
    }
    // Multiple possible patterns
    Pattern[] patterns = new Pattern[]{
        Pattern.compile("/?WEB-INF/config/template/([^/]+)/.*"),
        Pattern.compile("/?WEB-INF/template/(default)/.*"),
        Pattern.compile("/?weborganic/.*")
    };
    // Patterns are tried in order and the first match wins. Each must match the whole location,
    // with or without a leading slash.
    for (Pattern p : patterns) {
      Template template = forLocation(location, p);
      if (template != null)
        return template;
    }
    return null;
  }

  /**
   * Checks if the path contains a '..' segment, which is potentially an attack.
   *
   * @param path the path
   *
   * @return <code>true</code> if the path contains a '..' segment, <code>false</code> otherwise.
   */
  static boolean hasParentSegment(String path) {
    // Splits on both '/' and '\'. Only a whole '..' segment counts, so 'a..b' is allowed.
    String[] segments = path.split("[/\\\\]");
    for(String segment : segments) {
      if ("..".equals(segment)) return true;
    }
    return false;
  }

  /**
   * Returns the corresponding kit if the location matches the pattern.
   *
   * @param location The location.
   * @param p        The pattern to check against.
   *
   * @return the corresponding kit if the location matches the pattern.
   */
  private static @Nullable Template forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // A pattern without a capturing group, like the 'weborganic' one, maps to the default
      // template.
      if (m.groupCount() == 0)
        return Template.DEFAULT;
      return new Template(m.group(1));
    }
    return null;
  }

}
