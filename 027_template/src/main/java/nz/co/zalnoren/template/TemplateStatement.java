package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TemplateStatement is the basic class for all statements that can be used
 * within a template.
 */

class TemplateStatement {

  /**
   * Shared statement flag, inverted by each new TemplateTokeniser when
   * TemplateProcessor.toggleFlag is set.
   */
  public static boolean flagToggleEnabled = false;

  /**
   * Writes out this statement to an OutputStream.
   * @param dict Data dictionary for the statement to use to write the contents of this statement to the stream.
   * @param out OutputStream to write this statement to.
   */
  void write(TemplateInfo dict, OutputStream out) throws IOException {
  }


  /**
   * Parses data from the tokenizer.
   * @param in Tokenizer to read parsable stream from.
   * @param c Template object to bind this statement to.
   */
  void parse(TemplateTokeniser in, Template c) throws IOException {
  }
}
