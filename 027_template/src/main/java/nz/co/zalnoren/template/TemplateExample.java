package nz.co.zalnoren.template;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Example: fills the template example.html with a name and a list of items
 * given on the command line and prints the HTML.
 * Usage: TemplateExample name [item ...]
 */
public class TemplateExample {

  public static void main(String[] args) throws Exception {
    Hashtable data = new Hashtable();
    data.put("name", args.length > 0 ? args[0] : "world");
    if (args.length > 1) {
      data.put("items", new Vector(Arrays.asList(args).subList(1, args.length)));
    }
    System.out.print(new TemplateProcessor().getHtml("/nz/co/zalnoren/template/example.html", data));
  }
}
