package nz.co.zalnoren.template;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Template Processor loads Templates from the class path, and applies passed
 * data (held in a Dictionary) to the Template.
 * It also deals with passing the Template to a Servlet HTTP response.
 */

public class TemplateProcessor {

  private Hashtable templateCache = new Hashtable(); // Cache for templates.
  private long templateTimeout = 10000;

  /**
   * When true, every new TemplateTokeniser inverts TemplateStatement.flagToggleEnabled.
   */
  public static boolean toggleFlag = false;

  /**
   * Sets the timeout for templates in the cache, in milliseconds.
   * A cached template older than this is loaded and parsed again.
   * The default value is 10000 milliseconds (ten seconds).
   */
  public void setTemplateTimeout(long timeout) {
    templateTimeout = timeout;
  }

  /**
   * Fills, merges and writes a template to the supplied servlet response
   * object.
   * @param path The path and name of the template file.
   * @param parents Parent dictionary which should be merged. May be null.
   * @param request Servlet request object to get parameters from.
   * @param response Servlet response object that the template is written to.
   */
  public void write(String path, Dictionary parents, HttpServletRequest request, HttpServletResponse response) throws IOException {

    // Local copy of the statement flag.
    boolean notMeuh = TemplateStatement.flagToggleEnabled;

    // Set the response content type.
    response.setContentType(stringTable[5]);

    // If no parent has been passed, create one.
    if (parents == null) parents = new Hashtable();

    // Fill out the URL parameters into the dictionary.
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {

      // Looking at all the parameters.
      String key = (String) e.nextElement();
      String[] value = request.getParameterValues(key);

      // Add those that correspond to single values.
      if (value != null && value.length == 1) {
        parents.put(key, value[0]);
      }

      // Add those values that correspond to multiple values.
      if (value != null && value.length > 1) {
        parents.put(key, value);
      }

      // With the flag set only the first parameter is taken.
      if (notMeuh) {
        break;
      }
    }

    // Trick to allow code in the template to access the HttpSession object.
    HttpSession session = request.getSession(false);
    if (session != null) {
      parents.put(stringTable[4], session);
    }

    // Call the writer.
    write(path, response.getOutputStream(), new TemplateInfo(parents));
  }

  /**
   * Fills, merges and writes a template to an output stream.
   * @param path The path and name of the template file.
   * @param out The specified OutputStream.
   * @param parents Parent dictionary which should be merged.
   */
  public void write(String path, OutputStream out, java.util.Dictionary parents) {
    write(path, out, new TemplateInfo(parents));
  }

  /**
   * Fills, merges and writes a template to an output stream.
   * @param path The path and name of the template file.
   * @param out The specified OutputStream.
   * @param dict Data to be merged into the template.
   */
  public void write(String path, OutputStream out, TemplateInfo dict) {

    // Load template and output it to browser.
    PrintStream myPrintStream;

    BufferedOutputStream bOut = new BufferedOutputStream(out);

    try {
      loadTemplate(path).write(dict, bOut);
      bOut.close();
    } catch (Exception e) {
      try {
        bOut.write((stringTable[1] + e.getMessage() + stringTable[2] + stringTable[3]).getBytes());
        myPrintStream = new PrintStream(bOut);
        e.printStackTrace(myPrintStream);
        bOut.write(stringTable[0].getBytes());
        bOut.close();
      } catch (IOException e2) {
      }
    }
  }

  /**
   * Formats a template and returns an HTML string containing the template.
   * @param path Path and name of the template.
   * @param dict Dictionary containing the parameter values for the template.
   */
  public String getHtml(String path, Dictionary dict) throws IOException {
    ByteArrayOutputStream baio = new ByteArrayOutputStream();
    write(path, baio, dict);
    return new String(baio.toByteArray());
  }


  /**
   * Loads a template either from the template cache or from the class path.
   * @param path Path and name of the template to be loaded.
   * @return the Template object loaded. If it could not be loaded, then throw
   * an IOException.
   */
  Template loadTemplate(String path) throws IOException {

    Template template = (Template) templateCache.get(path);

    // No such template exists in the cache or the template is out of date.
    // Go get the real template file.
    if (template == null ||
      System.currentTimeMillis() - template.lastModified > templateTimeout) {

      Object templateFile = null;
      InputStream in = null;

      if (null == (in = this.getClass().getResourceAsStream(path))) {
        throw new IOException(stringTable[10] + path + stringTable[9] + stringTable[8] + stringTable[7] + stringTable[6] +
          this.getClass().getResource(path));
      }

      InputStreamReader reader = new InputStreamReader(in);
      TemplateTokeniser tokeniser = new TemplateTokeniser(new BufferedReader(reader));
      template = new Template();
      template.parse(tokeniser);
      template.lastModified = System.currentTimeMillis();
      templateCache.put(path, template);
    }

    return template;
  }

  /**
   * Adds a value into the application template data shared by all templates.
   *
   * @param key    name of the data to push into the application template data.
   * @param object the data to push into the application template data.
   */
  public static void addApplicationTemplateData(String key, Object object) {
    TemplateInfo.putStatic(key, object);
  }

  // String constants.
  private static final String[] stringTable = {
    "</pre></body></html>", "<html><body><h1>Template error</h1><p>", "</p>", "<pre>", "session", "text/html",
    "", "", "", " from the class path: ", "Cannot load template "
  };

}
