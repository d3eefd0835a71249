package com.aldazo.mapper.external;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.HashMap;

/**
 * INI File.
 * <p>Filters ini file information into sections, keys and values.</p>
 */
final class IniFile
{
    /**
     * The file name.
     */
    protected String fileName;

    /**
     * The entries, organized by section keys containing a hash of keys,
     * which in turn point to values.
     */
    protected HashMap sections;

    /**
     * Create a INI file reader. Doesn't load the file.
     * @param fileName The name of the environment file
     */
    IniFile(String fileName)
    {
        this.fileName = fileName;
        this.sections = new HashMap();
    }

    /**
     * Reads the file and saves in the cache
     *
     * Initially all results are placed in the ""  section (the global section).
     * Every time we find a section name, the current section is switched to the
     * new section name
     */
    final boolean load()
    {
        StreamTokenizer reader;
        HashMap currentSection;
        String section;
        String key;
        String value;
        boolean quit;
        int result;
        int lineNum;
        String temp;

        Reader readerR = null;
        try
        {
            readerR = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            reader = new StreamTokenizer(readerR);

            // The section corresponding to "" is the global section
            section = "";
            currentSection = new HashMap();
            sections.put(section, currentSection);

            // Switch the reader to preserve all of the strings
            reader.resetSyntax();
            reader.wordChars('!', 255);
            reader.ordinaryChar(' ');
            reader.ordinaryChar('\t');
            reader.commentChar(';');
            reader.commentChar('#');
            reader.quoteChar('"');
            reader.ordinaryChar('[');
            reader.ordinaryChar(']');
            reader.ordinaryChar('=');
            reader.eolIsSignificant(true);

            // States that this automata operates in
            //
            //  When in STATE_KEY the key name is saved into key until
            //  the '=' character is found
            //
            //  When in STATE_VALUE the value is added to value
            //
            //  When in STATE_SECTION the text is addded to section
            key = "";
            value = "";
            section = "";
            int STATE_KEY = 0;
            int STATE_VALUE = 1;
            int STATE_SECTION = 2;
            int STATE_COMMENT = 3;
            int STATE_LINE_START = 4;
            int STATE_AFTER_SECTION = 5;
            int state = STATE_LINE_START;

            quit = false;
            lineNum = 1;

            while (!quit)
            {
                result = reader.nextToken();
                switch (result)
                {
                    case StreamTokenizer.TT_EOF:
                        // If we are in the reading value state then
                        // store the value that we have collated
                        switch (state)
                        {
                            case 0:
                                // Should never get the EOF in this state
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + " no value to match key '" +
                                        key + "'", 1);
                            case 1:
                                value = value.trim();
                                currentSection.put(key, value);
                                break;
                            case 2:
                                // Should never get an EOF when reading the
                                // section name
                                throw new RimuError(4301,
                                    "No closing ']' at line " + lineNum +
                                        " in file " + fileName, 1);
                            case 3:
                            case 4:
                                break;
                            case 5:
                                break;
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        quit = true;
                        break;
                    case StreamTokenizer.TT_NUMBER:
                        temp = "" + reader.nval + "";
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key + temp;
                                break;
                            case 1: // STATE_VALUE
                                value = value + temp;
                                break;
                            case 2: // STATE_SECTION
                                section = section + temp;
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                state = STATE_KEY;
                                key = temp;
                                break;
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;

                    case StreamTokenizer.TT_WORD:
                        // When we get a word, if we are reading a value then we
                        // append the word to the value
                        temp = reader.sval;
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key + temp;
                                break;
                            case 1: // STATE_VALUE
                                value = value + temp;
                                break;
                            case 2: // STATE_SECTION
                                section = section + temp;
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                // We got a word, find out if its a "rem"
                                if (temp.equals("rem"))
                                {
                                    state = STATE_COMMENT;
                                }
                                else
                                {
                                    state = STATE_KEY;
                                    key = temp;
                                }
                                break;
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;

                    case StreamTokenizer.TT_EOL:
                        // If we are in the reading value state then
                        // store the value that we have collated
                        switch (state)
                        {
                            case 0:
                                // We got an end of the line before we got the
                                // value from a key
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + " no value to match key '" +
                                        key + "'", 1);
                            case 1:
                                currentSection.put(key, value.trim());
                                key = "";
                                value = "";
                                section = "";
                                state = STATE_LINE_START;
                                break;
                            case 2:
                                // Should never get an end of line when reading the
                                // section name
                                throw new RimuError(4301,
                                    "No closing ']' at line " + lineNum +
                                        " in file " + fileName, 1);
                            case 3:
                                // Hit end of a comment, go back to a start of line state
                                state = STATE_LINE_START;
                                break;
                            case 4:
                                break;
                            case 5:
                                state = STATE_LINE_START;
                                break;
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }

                        // When we get EOLs increment the line number
                        lineNum++;
                        break;

                    case -4:
                        // Should never get this
                        break;
                    case '\t':
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key + "\t";
                                break;
                            case 1: // STATE_VALUE
                                value = value + "\t";
                                break;
                            case 2: // STATE_SECTION
                                section = section + "\t";
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                break;
                            case 5: // after a section name
                                break;
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;
                    case ' ':
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key + " ";
                                break;
                            case 1: // STATE_VALUE
                                value = value + " ";
                                break;
                            case 2: // STATE_SECTION
                                section = section + " ";
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                break;
                            case 5: // after a section name
                                break;
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;

                    case '"':
                        // We ignore quotes for keys and values
                        temp = reader.sval;
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key + temp;
                                break;
                            case 1: // STATE_VALUE
                                value = value + temp;
                                break;
                            case 2: // STATE_SECTION
                                section = section + temp;
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                state = STATE_KEY;
                                key = temp;
                                break;
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;

                    case '=':
                        // when we get a '=' stop reading the key and start
                        // reading the value
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                key = key.trim();
                                state = STATE_VALUE;
                                break;
                            case 1: // STATE_VALUE
                                // We found an '=' in the value
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - illegal '=' in value", 1);
                            case 2: // STATE_SECTION
                                // We found an '=' in the section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - illegal '=' in section name", 1);
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                // We found an '=' at the start of a line
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - illegal '=' at start of line", 1);
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;
                    case '[':
                        // start of a section name
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                // We found an '[' in the key
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal '[' in key", 1);
                            case 1: // STATE_VALUE
                                // We found an '[' in the value
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal '[' in value", 1);
                            case 2: // STATE_SECTION
                                // We found an '[' in the section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal '[' in section name", 1);
                            case 3:
                                break;
                            case 4:
                                // found a line start, switch to reading section name
                                state = STATE_SECTION;
                                break;
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;
                    case ']':
                        // When we get a ']' close the current section name, or
                        // flag an error.
                        switch (state)
                        {
                            case 0: // STATE_KEY
                                // We found an ']' in the key
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal ']' in key", 1);
                            case 1: // STATE_VALUE
                                // We found an ']' in the value
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal ']' in value", 1);
                            case 2:
                                section = section.trim();

                                if (section.equals(""))
                                {
                                    throw new RimuError(4302,
                                        "Invalid line at line " + lineNum +
                                            " in file " + fileName, 1);
                                }

                                if ((HashMap) sections.get(section) != null)
                                {
                                    // Don't create a new section if an old
                                    // section of the same name already exists
                                    currentSection = (HashMap) sections.get(section);
                                }
                                else
                                {
                                    // create a new section
                                    currentSection = new HashMap();
                                    sections.put(section, currentSection);
                                }
                                // successfully read a section, nothing more may follow on this line
                                state = STATE_AFTER_SECTION;
                                break;
                            case 3: // STATE_COMMENT
                                break;
                            case 4: // STATE_LINE_START
                                // We found an ']' at the start of a line
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " +
                                        fileName + "illegal ']' at start of line", 1);
                            case 5:
                                // Invalid line at line <>  in file <> - extra information after section name
                                throw new RimuError(4302,
                                    "Invalid line at line " + lineNum + " in file " + fileName +
                                        " - extra information after section name", 1);
                            default:
                                throw new RimuError(4304,
                                    "Unknown error at line " + lineNum + " parsing file " + fileName, 1);
                        }
                        break;
                }
            }
            readerR.close();
        }
        catch (IOException ioe)
        {
            throw new RimuError(4300,
                "Failed to open file " + fileName, 1);
        }
        finally
        {
            if (readerR != null)
            {
                try
                {
                    readerR.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return true;
    }

    /**
     * Get a string configuration value
     *
     * @param section     The section that we are trying to read
     * @param key         The key
     * @param referent    The referent into
     * @return            True if the value is successfully retrieved
     */
    final boolean getString(String section, String key, Referent referent)
    {
        String str;
        HashMap sect;

        str = "";
        sect = (HashMap) this.sections.get(section);
        if (sect == null)
        {
            ((RefValue) referent).setReferentValue(str);
            return false;
        }
        {
            str = (String) sect.get(key);
            if (str == null)
            {
                ((RefValue) referent).setReferentValue("");
                return false;
            }

            ((RefValue) referent).setReferentValue(str);
            return true;
        }
    }

    /**
     * Get an integer configuration value
     *
     * @param section     The section that we are trying to read
     * @param key         The key
     * @param referent    The referent into
     * @return            True if the value is successfully retrieved
     */
    final boolean getInt(String section, String key, Referent referent)
    {
        String str;
        HashMap sect;
        int value;

        value = 0;
        sect = (HashMap) this.sections.get(section);
        if (sect == null)
        {
            ((RefValue) referent).setReferentValue(value);
            return false;
        }
        {
            str = (String) sect.get(key);
            if (str == null)
            {
                ((RefValue) referent).setReferentValue(value);
                return false;
            }
            else if (str.equals(""))
            {
                ((RefValue) referent).setReferentValue(value);
                return true;
            }
            else
            {
                try
                {
                    value = Integer.parseInt(str);
                    ((RefValue) referent).setReferentValue(value);
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    // Bit naff, if they are trying to read an integer from the
                    // resource and that cannot be converted into an integer
                    // then we just return zero
                    ((RefValue) referent).setReferentValue(value);
                    return true;
                }
            }
        }
    }

    /**
     * Get a double configuration value
     * @param section     The section that we are trying to read
     * @param key         The key
     * @param referent    The referent into
     * @return            True if the value is found
     */
    final boolean getDouble(String section, String key, Referent referent)
    {
        String str;
        HashMap sect;
        double value;

        value = 0.0;
        sect = (HashMap) this.sections.get(section);
        if (sect == null)
        {
            ((RefValue) referent).setReferentValue(value);
            return false;
        }
        {
            str = (String) sect.get(key);
            if (str == null)
            {
                ((RefValue) referent).setReferentValue(value);
                return false;
            }
            else if (str.equals(""))
            {
                ((RefValue) referent).setReferentValue(value);
                return true;
            }
            else
            {
                try
                {
                    value = Double.parseDouble(str);
                    ((RefValue) referent).setReferentValue(value);
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    // Bit naff, if they are trying to read a double from the
                    // resource and that cannot be converted into a double
                    // then we just return zero
                    ((RefValue) referent).setReferentValue(value);
                    return true;
                }
            }
        }
    }

    /**
     * Get a boolean configuration value
     *
     * @param section     The section that we are trying to read
     * @param key         The key
     * @param referent    The referent into
     * @return            True if the value is found
     */
    final boolean getBoolean(String section, String key, Referent referent)
    {
        String str;
        HashMap sect;
        boolean value;

        value = false;
        sect = (HashMap) this.sections.get(section);
        if (sect == null)
        {
            ((RefValue) referent).setReferentValue(value);
            return false;
        }
        {
            str = (String) sect.get(key);
            if (str == null)
            {
                ((RefValue) referent).setReferentValue(value);
                return false;
            }
            else
            {
                // "1" counts as true as well as "true" in any case
                if (str.equals("1"))
                    ((RefValue) referent).setReferentValue(true);
                else
                    ((RefValue) referent).setReferentValue(Boolean.valueOf(str).booleanValue());
                return true;
            }
        }
    }

    /**
     * {@link com.aldazo.mapper.external.IniFile#load load}'s tokenizer constants
     * represent the ASCII code for this character.
     */
    static final int QUOTE = 34;
    static final int OPEN_BRACKET = 91;
    static final int CLOSE_BRACKET = 93;
    static final int EQUALS = 61;
    static final int SPACE = 32;
    static final int TAB = 9;

    /**
     * {@link com.aldazo.mapper.external.IniFile#load load}'s states.
     */
    static final int STATE_KEY = 0;
    static final int STATE_VALUE = 1;
    static final int STATE_SECTION = 2;
    static final int STATE_COMMENT = 3;
    static final int STATE_LINE_START = 4;
    static final int STATE_AFTER_SECTION = 5;

}
