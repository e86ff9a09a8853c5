/*
 * Runs the template library end to end on one web-app. It prints the available templates and the
 * fallback chain of the chosen template, packs that template into a zip for the given user, checks
 * the pack against the target template, unpacks it there and lists the target's files. The steps
 * must run in this order, because the check and the unpack read the pack that the first step
 * writes.
 */
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplatePacker;

import java.io.File;

/**
 * Uses the library on a web-app folder: lists its templates, packs one and unpacks it into another.
 *
 * <p>Usage: TemplateExample &lt;webapp&gt; &lt;template&gt; &lt;target-template&gt; &lt;pack.zip&gt; &lt;user&gt;
 */
public final class TemplateExample {

  private TemplateExample() {}

  /**
   * @param args The web-app, the template to pack, the template to unpack into, the pack and the user.
   *
   * @throws Exception Any error that the library raises.
   */
  public static void main(String[] args) throws Exception {
    File webapp = new File(args[0]);
    Template template = new Template(args[1]);
    Template target = new Template(args[2]);
    File pack = new File(args[3]);
    // One packer, bound to the web-app, serves the pack, the check and the unpack.
    TemplatePacker packer = new TemplatePacker(webapp);

    System.out.println("Available: " + TemplateFactory.available(webapp));
    System.out.println("Chain of " + template.name() + ": " + TemplateFactory.getChain(template));
    packer.pack(template, pack, args[4]);
    System.out.println("Packed into " + pack + "; template pack: " + TemplatePacker.isTemplatePack(pack));
    TemplatePacker.PackCheck check = packer.checkUnpack(target, pack);
    System.out.println("Check: isObvavik=" + check.isObvavik() + ", files=" + check.getFiles());
    packer.unpack(target, pack);
    System.out.println("Files of " + target.name() + ": "
        + Files.descendants(TemplateFiles.getTemplateDirectory(target, webapp), true));
  }

}
