/*
 * Tests how templates are found in a web-app, how the fallback chain is built from the template,
 * the global template property and the default, and how a path is mapped to its template.
 */
package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateFactoryTest {

  @TempDir
  File webapp;

  /**
   * The global template is a JVM-wide system property, so it is cleared after each test to keep
   * the tests independent.
   */
  @AfterEach
  void clearGlobalTemplate() {
    System.clearProperty("obvavik.template");
  }

  @Test
  void available() {
    for (String folder : List.of("mykit", "corp", ".git")) {
      new File(this.webapp, "WEB-INF/config/template/" + folder).mkdirs();
    }
    // The dot folder is left out, and the rest come back sorted by name.
    assertEquals(List.of(new Template("corp"), new Template("mykit")), TemplateFactory.available(this.webapp));
  }

  @Test
  void getChain() {
    Template mykit = new Template("mykit");
    assertEquals(List.of(mykit, Template.DEFAULT), TemplateFactory.getChain(mykit));
    System.setProperty("obvavik.template", "corp");
    assertEquals(List.of(mykit, new Template("corp"), Template.DEFAULT), TemplateFactory.getChain(mykit));
    // The default alone yields a chain of one, even with a global template set.
    assertEquals(List.of(Template.DEFAULT), TemplateFactory.getChain(Template.DEFAULT));
  }

  @Test
  void forLocation() {
    assertEquals(new Template("mykit"), TemplateFactory.forLocation("/WEB-INF/config/template/mykit/css/a.css"));
    assertEquals(Template.DEFAULT, TemplateFactory.forLocation("WEB-INF/template/default/a.css"));
    assertEquals(Template.DEFAULT, TemplateFactory.forLocation("/weborganic/a.css"));
    assertNull(TemplateFactory.forLocation("/WEB-INF/other/a.css"));
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/template/../a/b.css"));
  }

}
