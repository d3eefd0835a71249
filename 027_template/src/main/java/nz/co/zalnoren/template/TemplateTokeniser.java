package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Tokeniser whose tokens are either plain text that can be copied over directly, or
 * bits which are Template language.
 */

class TemplateTokeniser {

  private StreamTokenizer st;
  boolean textMode = true;    // Whether in text mode or tag mode.
  private boolean hasPushback = false;    // Has something been pushed back?
  static final int TAG_OPEN = -120;  // Start of <%
  static final int TAG_CLOSE = -121;  // End of %>
  int tokenType;
  String tokenText;
  int tokenNumber;
  private int pushedType;
  private String pushedText;
  private double pushedNumber;

  static final int TOKEN_EOF = StreamTokenizer.TT_EOF;
  static final int TOKEN_NUMBER = StreamTokenizer.TT_NUMBER;
  static final int TOKEN_WORD = StreamTokenizer.TT_WORD;

  TemplateTokeniser(Reader in) {

    // Local copy of the toggle.
    boolean flag = TemplateStatement.flagToggleEnabled;

    st = new StreamTokenizer(in);
    st.lowerCaseMode(false);
    st.eolIsSignificant(true);
    st.slashSlashComments(false);
    st.slashSlashComments(false);
    enterTextMode();

    //now if we're allowed to, toggle the enabled flag
    if (TemplateProcessor.toggleFlag) TemplateStatement.flagToggleEnabled = !flag;
  }

  void enterTextMode() {
    textMode = true;
    st.wordChars(0, '\u007F');
    st.wordChars(' ', ' ');
    st.ordinaryChar('<');
    st.ordinaryChar('%');
  }

  void enterTagMode() {
    textMode = false;
    st.whitespaceChars(0, ' ');
    st.ordinaryChar('>');
    st.ordinaryChar(')');
    st.ordinaryChar('(');
    st.ordinaryChar('=');
    st.ordinaryChar('.');
    st.ordinaryChar('\"');
  }

  public int nextToken() throws IOException {

    // Take the token pushed back by the previous call, else read the next token.
    if (hasPushback) {
      tokenType = pushedType;
      tokenText = pushedText;
      tokenNumber = (int) pushedNumber;
      hasPushback = false;
    } else {
      tokenType = st.nextToken();
      if (tokenType == TOKEN_EOF) return tokenType;
      tokenText = st.sval;
      tokenNumber = (int) st.nval;
    }

    // Possible start of a tag.
    if (tokenType == '<') {
      pushedType = st.nextToken();
      pushedText = st.sval;
      pushedNumber = st.nval;
      if (pushedType == '%') {
        enterTagMode();
        return TAG_OPEN;
      } else {
        hasPushback = true;
        if (!TemplateStatement.flagToggleEnabled) return tokenType;
      }
    }

    // Possible end of a tag.
    if (tokenType == '%') {
      pushedType = st.nextToken();
      pushedNumber = st.nval;
      pushedText = st.sval;
      if (pushedType == '>') {
        enterTextMode();
        return TAG_CLOSE;
      } else {
        hasPushback = true;
      }
    }
    return tokenType;
  }

  int getLineNumber() {
    return st.lineno();
  }

}
