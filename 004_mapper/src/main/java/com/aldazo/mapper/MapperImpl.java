/*
 * Runs document conversions between EDI and XML forms using a loaded definition.
 * loadDefinitionInternal reads a PcfFile plus a source and a target PCF, and their type codes (0
 * for a MessageFactory, 1 for a SchemaReader) pick every later branch. A mapping flows through
 * setInput or readInputFile, which decode, detect the encoding, parse and validate into the
 * state's inputContext. doMapping then builds an output context and runs the PcfFile, and
 * getOutput, getBytesOutput or writeOutputFile serialize the result with the chosen encoding and
 * byte order mark. Per-run data, including the error queue, lives in a MessageState reached
 * through m_oThreadState, while definition-wide settings sit in fields guarded by synchronized.
 * Most public mapping calls bracket their work with m_oStateLock acquire and release, which
 * stopAllMappings and loadDefinition wait on, and the volatile stopping flag makes checkNotStopped
 * abort runs in progress.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.expression.ExternalSource;
import com.aldazo.mapper.expression.PcfFile;
import com.aldazo.mapper.message.EdiMapping;
import com.aldazo.mapper.message.ElementContext;
import com.aldazo.mapper.xml.SchemaReader;
import com.aldazo.mapper.xml.XmlDocumentContext;
import com.aldazo.mapper.xml.XmlDocumentMapper;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.InvalidFileException;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MessageFactory;
import com.aldazo.symphonia3.ValidationError;
import com.aldazo.symphonia3.ValidationErrorCollection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.AbstractDOMParser;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Mapper implementation working on a loaded mapper definition.
 */
public final class MapperImpl
    implements IEncoreMapper
{
    /**
     * Get the max recursion depth allowed.
     */
    public final int getMaxRecursionDepth(
        )
    {
        // The value is held statically on PcfFile, so reading it here reports a setting shared by
        // every mapper instance in the process, not one kept by this object.
        return PcfFile.getBufferSize();
    }

    /**
     * Set the max recursion depth allowed.
     */
    public final void setMaxRecursionDepth(
        int p_size
        )
    {
        // Static on PcfFile like the getter, so this changes the setting for every instance; the
        // value passes through with no range check in this class.
        PcfFile.setBufferSize( p_size );
    }

    /**
     * Set the target XML namespaces in their string form
     */
    public final synchronized void setTargetXMLNamespaces(
        String p_namespaces
        )
    {
        // Stored as given and passed to each XmlDocumentContext that doMapping builds for XML
        // output; loadDefinitionInternal resets it to an empty string, so it has to be set after a
        // definition is loaded.
        m_namespaces = p_namespaces;
    }

    /**
     * Returns the mapping details in a human readable form
     */
    public final String getMappingDetails(
        )
    {
        // As in most methods here, a missing definition is reported by queueing error 1012 rather
        // than by throwing; callers must check the null return and then read getErrors().
        if ( m_PcfFile == null ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return null;
        }
        // Both type codes are turned into names through getSourceName, and the text built below
        // reads like 'Mapping from X documents, to Y documents.' followed by a CRLF and the dumped
        // properties.
        String l_sSourceType = m_PcfFile.getSourceName( m_PcfFile.getSourceType() );
        String l_sTargetType = m_PcfFile.getSourceName( m_PcfFile.getTargetType() );
        StringBuffer l_sbBuffer = new StringBuffer();
        l_sbBuffer.append( "Mapping from " );
        l_sbBuffer.append( l_sSourceType );
        l_sbBuffer.append( " documents, to " );
        l_sbBuffer.append( l_sTargetType );
        l_sbBuffer.append( " documents.\r\n" );
        l_sbBuffer.append( m_PcfFile.dumpProperties() );
        return l_sbBuffer.toString();
    }

    /**
     * Get stop on error flag.
     */
    public final synchronized boolean getStopOnError(
        )
    {
        return m_bStopOnError;
    }

    /**
     * Set stop on error flag.
     */
    public final synchronized void setStopOnError(
        boolean p_stopOnError
        )
    {
        // The flag reaches a run only when setInput, readInputFile or doMapping next copies it
        // into the state, so a change made mid-run does not affect a run whose state is already
        // configured.
        m_bStopOnError = p_stopOnError;
    }


    /**
     * Returns a list of messages, warnings and errors.
     */
    public final LinkedList getErrors(
        )
    {
        // The queue belongs to the MessageState returned by getState, not to this object;
        // mapDirectories replaces it wholesale with its combined list at the end of a directory
        // run.
        return getState().getQueue();
    }

    /**
     * Returns the mapping target document type.
     */
    public final int getTargetType(
        )
    {
        // m_PcfFile is read while the gate is held, like the other definition reads; there is no
        // null test here, so a definition must already be loaded.
        m_oStateLock.acquire();
        try {
            return m_PcfFile.getTargetType();
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Returns the mapping source document type.
     */
    public final int getSourceType(
        )
    {
        // Same precondition as getTargetType: a definition must already be loaded.
        m_oStateLock.acquire();
        try {
            return m_PcfFile.getSourceType();
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Get output encoding scheme name.
     */
    public final synchronized String getOutputEncodingSchemeName(
        )
    {
        return m_sOutputEncodingSchemeName;
    }

    /**
     * Get output encoding scheme.
     */
    public final synchronized int getOutputEncodingScheme(
        )
    {
        // 0 means take the encoding from the source document (see doMapping and
        // getEncodedOutputBytes); 1 is ASCII, 2 UTF-8, 3 UCS-2 and 4 a named encoding, as set by
        // setOutputEncodingScheme.
        return m_eOutputEncodingScheme;
    }

    /**
     * Get output BOM setting.
     */
    public final synchronized boolean isOutputBOM(
        )
    {
        return m_bOutputBOM;
    }

    /**
     * Get the current output encoding scheme settings.
     */
    public final synchronized Mapper.Encoding getOutputEncoding(
        )
    {
        // Builds a new snapshot object from the three fields under the object lock, so the code,
        // name and BOM flag are read together.
        return new Mapper.Encoding( m_eOutputEncodingScheme, m_sOutputEncodingSchemeName, m_bOutputBOM );
    }

    /**
     * Set the current output encoding scheme.
     */
    public final synchronized boolean setOutputEncoding(
        Mapper.Encoding p_encodingScheme
        )
    {
        // Delegates to the three-argument form, which does all the validation and error reporting.
        return setOutputEncodingScheme( p_encodingScheme.m_eRequestedEncoding, p_encodingScheme.m_sEncodingName, p_encodingScheme.m_bOutputBOM );
    }

    /**
     * Set the current output encoding scheme without using the Output BOM setting.
     */
    public final synchronized boolean setOutputEncodingScheme(
        int    p_eEncodingScheme,
        String p_sEncodingName
        )
    {
        // The BOM flag is passed as true here rather than being kept at its current value.
        return setOutputEncodingScheme( p_eEncodingScheme, p_sEncodingName, true );
    }

    /**
     * Set the current output encoding scheme.
     */
    public final synchronized boolean setOutputEncodingScheme(
        int     p_eEncodingScheme,
        String  p_sEncodingName,
        boolean p_bOutputBOM
        )
    {
        // Fails before any field is touched, so the previous encoding settings stay in force.
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }

        // Check the output encoding scheme supplied
        switch ( p_eEncodingScheme ) {
            // Codes 1 to 3 take their name from the constants; code 4 keeps the caller's name and
            // is checked below; -1 is refused with error 1150 and leaves every field unchanged;
            // any other code, including 0, clears the name so the encoding comes from the source
            // document.
            case 1:
                m_sOutputEncodingSchemeName = ASCII_ENCODING;
                break;
            case 2:
                m_sOutputEncodingSchemeName = UTF8_ENCODING;
                break;
            case 3:
                m_sOutputEncodingSchemeName = UCS2_ENCODING;
                break;
            case 4:
                // Scheme name set below
                break;
            case -1:
                getErrors().add( new Error( "Cannot set encoding to 'invalid'", "", 2, 1, 1150 ) );
                return false;
            default:
                m_sOutputEncodingSchemeName = "";
                break;
        }

        // Check that the scheme is supported
        if ( 4 == p_eEncodingScheme ) {
            // A named encoding is accepted only when the output type is 1 (XML); for EDI output
            // the code is refused with error 1152.
            if ( 1 != m_eOutputPcfType ) {
                getErrors().add( new Error( "Encoding not supported for EDI outputs (Ascii, UTF-8, USC2 supported)", "", 2, 1, 1152 ) );
                return false;
            }
            try {
                // The name is probed by creating an XML declaration processing instruction on a
                // throwaway Xerces document; a DOMException or a null result both count as an
                // unrecognised name, error 1151, and the earlier settings are kept.
                Document l_doTestDoc = new DocumentImpl();
                if ( null == l_doTestDoc.createProcessingInstruction( XML_TARGET, "version=\"1.0\" encoding=\"" + p_sEncodingName + "\"" ) ) {
                    getErrors().add( new Error( "Output encoding scheme not recognised by XML DOM - " + p_sEncodingName, "Encoding", 2, 1, 1151 ) );
                    return false;
                }
            }
            catch ( DOMException de ) {
                getErrors().add( new Error( "Output encoding scheme not recognised by XML DOM - " + p_sEncodingName, "Encoding", 2, 1, 1151 ) );
                return false;
            }
            // Reached only after the probe succeeds, so the caller's name is stored only when the
            // DOM accepted it.
            m_sOutputEncodingSchemeName = p_sEncodingName;
        }

        // Set the encoding scheme passed
        m_eOutputEncodingScheme = p_eEncodingScheme;

        // Set the output BOM
        m_bOutputBOM = p_bOutputBOM;

        return true;
    }

    /**
     * Get the input encoding refinement length.
     */
    public final synchronized int getInputEncodingScanLength(
        )
    {
        return m_eInputEncodingScanLength;
    }

    /**
     * Set the input encoding refinement length.
     */
    public final synchronized void setInputEncodingScanLength(
        int p_eInputEncodingScanLength
        )
    {
        // Negative lengths are clamped to 0. The value is handed to the state through configure on
        // each setInput or readInputFile; the field's default, Integer.MAX_VALUE, puts no bound on
        // it.
        if ( p_eInputEncodingScanLength < 0 )
            p_eInputEncodingScanLength = 0;

        m_eInputEncodingScanLength = p_eInputEncodingScanLength;
    }

    /**
     * Get XML document type and header.
     */
    public final int getXMLDocType(
        StringBuffer p_psHeader,
        StringBuffer p_psDocType
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return -1;
        }

        // The two buffers are out-parameters that PcfFile fills; the returned header type is the
        // same value doMapping passes to XmlDocumentContext, and -1 above means no definition.
        return m_PcfFile.getHeaderInfo( p_psHeader, p_psDocType );
    }

    /**
     * Set XML document type and header.
     */
    public final boolean setXMLDocType(
        int    p_eType,
        String p_sHeader,
        String p_sDocType
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }

        // Changes the loaded definition itself, so it affects every later XML output built by
        // doMapping, and a later loadDefinition discards it.
        m_PcfFile.setHeaderInfo( p_eType, p_sHeader, p_sDocType );
        return true;
    }

    /**
     * Get variable value from the final completed of the PCFs current run.
     */
    public final VARIANT getGlobalVarFinalValue(
        String p_sName
        )
    {
        // The gate is held so the definition cannot be replaced by a load while the variable table
        // is read.
        m_oStateLock.acquire();
        VARIANT l_vValue = null;
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue = m_PcfFile.getStateVariables().getValue( p_sName );
                if ( l_poValue != null ) {
                    // ValueObject type codes differ from VARIANT's: here 0 is boolean, 1 integer,
                    // 2 double, 3 string and 6 binary, while 4 and 5 give an empty VARIANT. For
                    // example a stored double 2.5 with type 2 becomes new VARIANT(2.5).
                    switch ( l_poValue.type() ) {
                        case 0:
                            l_vValue = new VARIANT( l_poValue.booleanValue() );
                            break;
                        case 1:
                            l_vValue = new VARIANT( l_poValue.intValue() );
                            break;
                        case 2:
                            l_vValue = new VARIANT( l_poValue.doubleValue() );
                            break;
                        case 3:
                            l_vValue = new VARIANT( l_poValue.stringValue() );
                            break;
                        case 4:
                        case 5:
                            l_vValue = new VARIANT();
                            break;
                        case 6:
                            l_vValue = new VARIANT( l_poValue.binaryValue() );
                            break;
                    }
                }
            } else
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            // An unmatched type, an unknown name and a missing definition all end here, giving a
            // VARIANT whose m_vType is -1 so the caller can tell that no value was found.
            if ( l_vValue == null ) {
                l_vValue = new VARIANT();
                l_vValue.m_vType = -1;
            }
            return l_vValue;
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Get list of all global state variables.
     */
    public final IVariableList getGlobalVariables(
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                // Wraps the table from getStateVariables under the gate; when nothing is loaded
                // the result is null with error 1012, so callers must check it before use.
                ComponentVariableList vl = new ComponentVariableList( m_PcfFile.getStateVariables() );
                return vl;
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return null;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of a variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String   p_sName,
        VARIANT  p_vInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue;
                // VARIANT codes map to ValueObject constructors as 1 string, 2 int, 3 double, 4
                // boolean and 5 binary; any other code, including -1, stores an empty ValueObject.
                // For example m_vType 2 with m_iValue 7 stores the integer 7.
                switch ( p_vInitialValue.m_vType ) {
                    case 1:
                        l_poValue = new ValueObject( p_vInitialValue.m_sValue );
                        break;
                    case 2:
                        l_poValue = new ValueObject( p_vInitialValue.m_iValue );
                        break;
                    case 3:
                        l_poValue = new ValueObject( p_vInitialValue.m_dValue );
                        break;
                    case 4:
                        l_poValue = new ValueObject( p_vInitialValue.m_blValue );
                        break;
                    case 5:
                        l_poValue = new ValueObject( p_vInitialValue.m_binValue );
                        break;
                    default:
                        l_poValue = new ValueObject();
                        break;
                }
                // Returns what setValue reports, so false can come from the variable table even
                // when a definition is loaded.
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of a string variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String p_sName,
        String p_sInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                // Same path as the VARIANT form, but the Java type of the argument picks the
                // ValueObject constructor directly; the int, double, boolean and byte[] overloads
                // below work the same way.
                ValueObject l_poValue = new ValueObject( p_sInitialValue );
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of an integer variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String p_sName,
        int    p_iInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue = new ValueObject( p_iInitialValue );
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of a float variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String p_sName,
        double p_fInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue = new ValueObject( p_fInitialValue );
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of a boolean variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String  p_sName,
        boolean p_blInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue = new ValueObject( p_blInitialValue );
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Set value of a binary variable to be reset each invocation.
     */
    public final boolean setGlobalVarInitialValue(
        String p_sName,
        byte[] p_binInitialValue
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                ValueObject l_poValue = new ValueObject( p_binInitialValue );
                return m_PcfFile.getStateVariables().setValue( p_sName, l_poValue );
            } else {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Resets the set of variables to be reset each invocation to empty.
     */
    public final void resetGlobalVarInitialValue(
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null ) {
                // Empties the whole table of initial values, not just one name; the setters above
                // must be called again before values are wanted on the next run.
                m_PcfFile.getStateVariables().reset();
            } else
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Resets the link log.
     */
    public final void resetLinks(
        )
    {
        // Unlike the other definition calls, this neither takes the gate nor reports a missing
        // definition; with nothing loaded it does nothing.
        if ( m_PcfFile != null )
            m_PcfFile.resetLog();
    }

    /**
     * Releases the mapping state held for the calling thread.
     */
    public final void cleanupThread(
        )
    {
        // The state held in m_oThreadState is dropped first, outside the gate; PcfFile's current
        // state is then cleared under the gate, like any other definition access.
        m_oThreadState.set( null );
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile != null )
                m_PcfFile.clearCurrentState();  // reset the runtime context used for the current file.
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Cause all running maps to stop.
     */
    public final void stopAllMappings(
        )
    {
        // With no definition there is nothing to stop, and the method returns at once.
        if ( null == m_PcfFile )
            return;

        // flag the stop, wait until no mapping is running, then clear the flag
        synchronized (this) {
            // Both flags are set together under the object lock; checkNotStopped reads the
            // volatile field without a lock and throws, so running calls unwind through their
            // finally blocks and release the gate.
            stopping = true;
            m_PcfFile.setStopped( stopping );
        }

        // Waits on the gate before clearing the flag, so calls that start before this point still
        // see stopping and fail at their first checkNotStopped.
        m_oStateLock.waitUntilIdle();
        synchronized (this) {
            // reset the stopping flag
            stopping = false;
            m_PcfFile.setStopped( stopping );
        }
    }

    /**
     * Runs the currently loaded mapping over all files in an input directory and outputs
     * all results to an ouput directory.
     */
    public final boolean mapDirectories(
        String p_sInputDirectoryName,
        String p_sOutputDirectoryName,
        String p_sInputFilter,
        String p_sOutputNameFormat
        )
    {
        // The gate is held for the whole directory run, and mapFiles acquires it again for each
        // file.
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            // An empty filter means every file; the filter string is given to WildCardFilter for
            // matching.
            if ( p_sInputFilter.length() == 0 )
                p_sInputFilter = "*";

            File[] l_inputpathnames;
            File   l_outputpathname;
            int    i;

            File l_oInputDir = new File( p_sInputDirectoryName );
            if ( !l_oInputDir.isDirectory() ) {
                getErrors().addLast( new Error( "Input directory does not exist", p_sInputDirectoryName, 2, 2, 1053 ) );
                return false;
            }

            File l_oOutputDir = new File( p_sOutputDirectoryName );
            if ( !l_oOutputDir.isDirectory() ) {
                getErrors().addLast( new Error( "Output directory does not exist", p_sOutputDirectoryName, 2, 2, 1054 ) );
                return false;
            }

            // A non-empty format must contain %n or %i, since %e or literal text alone would give
            // every output the same name and each file would overwrite the last. For example
            // 'out.%e' is refused while '%n_%i.xml' is accepted; an empty format keeps the input
            // names.
            if ( p_sOutputNameFormat.length() != 0 && ( p_sOutputNameFormat.indexOf( "%n" ) == -1 ) && ( p_sOutputNameFormat.indexOf( "%i" ) == -1 ) ) {
                getErrors().addLast( new Error( "No formating charaters in output name format, name will always be the same", p_sOutputNameFormat, 2, 2, 1054 ) );
                return false;
            }

            // java.io.File.listFiles gives no guaranteed order, so the number used for %i follows
            // whatever order the file system returns.
            l_inputpathnames = l_oInputDir.listFiles( new WildCardFilter( p_sInputFilter ) );
            LinkedList        oAllErrors = new LinkedList();

            for ( i = 0; i < l_inputpathnames.length; i++ ) {
                // Numbering starts at 1, so the third listed file gets 3 for %i.
                l_outputpathname = new File( l_oOutputDir, buildOutputFileName( l_inputpathnames[i].getName(), p_sOutputNameFormat, i + 1 ) );
                // A failed file does not stop the loop unless a stop was requested, in which case
                // checkNotStopped throws and the RimuError catch below records it and returns
                // false.
                if ( !mapFiles( l_inputpathnames[i].getAbsolutePath(), l_outputpathname.getAbsolutePath() ) )
                    checkNotStopped();
                // Each message from this file is tagged with the file name and moved to
                // oAllErrors; clearing the queue afterwards keeps one file's messages from being
                // tagged again with the next file's name.
                Iterator oErrors = getErrors().iterator();
                while ( oErrors.hasNext() ) {
                    Error oError = (Error) oErrors.next();
                    oError.AppendSource( l_inputpathnames[i].getName() );
                    oAllErrors.addLast( oError );
                }
                getErrors().clear();
            }
            // The combined list replaces the queue, so getErrors() after the call shows every
            // file's messages; the method still returns true when individual files failed.
            getState().setQueue( oAllErrors );

            return true;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Maps the input file to the output file.
     */
    public final boolean mapFiles(
        String p_sInputFileName,
        String p_sOutputFileName
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            // readInputFile must succeed first; after that the mapping and the file write are both
            // attempted even when mapping fails, and either failure makes the result false.
            if ( readInputFile( p_sInputFileName ) ) {
                boolean l_bResult = true;
                if ( !doMapping() )
                    l_bResult = false;
                if ( !writeOutputFile( p_sOutputFileName ) )
                    l_bResult = false;
                return l_bResult;
            }
            return false;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Maps the input string as a complete input document.
     */
    public final String map(
        String p_oInput
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return null;
            }
            // The three steps run in order on the same state: setInput fills inputContext,
            // doMapping builds outputContext and getOutput serializes it; a failing step returns
            // null with its messages left in getErrors().
            if ( !setInput( p_oInput ) )
                return null;
            if ( !doMapping() )
                return null;
            return getOutput();
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return null;
    }

    /**
     * Sets the byte array as the source input document.
     */
    public final boolean setInput(
        byte[] p_binInput
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            // Checked before any state is reset, so a stop request leaves the previous input and
            // queue untouched.
            checkNotStopped();
            MessageState p = getState();
            // Clearing the queue, error state and contexts starts a fresh document; addInput
            // relies on this and saves what it needs beforehand.
            p.getQueue().clear();
            p.resetError();
            p.clearContexts();

            // The settings are read under the object lock so that a concurrent
            // setOutputEncodingScheme cannot be seen half applied.
            synchronized (this) {
                p.configure( m_eOutputEncodingScheme,
                             m_sOutputEncodingSchemeName,
                             m_bOutputBOM,
                             m_eInputEncodingScanLength,
                             this.m_bStopOnError );
            }

            // The input PCF type picks the reader: 0 goes to the EDI path with byte-level encoding
            // detection, 1 to the Xerces DOM parser.
            switch ( m_eInputPcfType ) {
                case 0:
                    return parseEdiInput( p_binInput );
                case 1: {
                    try {
                        DOMParser l_oParser = new DOMParser();

                        // Exclude ignorable whitespace from the parsed document
                        l_oParser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
                        // Do not resolve external entities
                        l_oParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        l_oParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                        // Parser errors are collected rather than thrown; if any were reported,
                        // the collected list is copied to the queue and the input is refused.
                        XmlErrorCollector l_oXmlErrors = new XmlErrorCollector( p.getQueue() );
                        l_oParser.setErrorHandler( l_oXmlErrors );
                        // toInputSource decodes the bytes itself when a BOM or a NUL in the first
                        // two bytes shows sixteen-bit text, and otherwise leaves encoding
                        // detection to the parser.
                        InputSource l_oSource = toInputSource( p_binInput );
                        try {
                            l_oParser.parse( l_oSource );
                        }
                        catch ( IOException e ) {
                            p.getQueue().addLast( new Error( e.getMessage(), "", 2, 2, 5001 ) );
                            return false;
                        }
                        if ( l_oXmlErrors.hasError() ) {
                            p.getQueue().addAll( l_oXmlErrors.errors );
                            return false;
                        }
                        // The root element name becomes the state's label, which must be a
                        // property of the definition; doMapping later looks up the output document
                        // type under that same label.
                        Node l_oDocument = ( (AbstractDOMParser) l_oParser ).getDocument();
                        p.label = ( (Document) l_oDocument ).getDocumentElement().getNodeName();
                        // The declared encoding is recorded before the type check, so the state's
                        // encoding index and name reflect this document even when it is refused.
                        applyDocumentEncoding( (Document) l_oDocument );
                        if ( !m_PcfFile.hasProperty( p.label ) ) {
                            p.getQueue().addLast( new Error( "Given input document isn't of known type", p.label, 2, 2, 5004 ) );
                            return false;
                        }

                        checkNotStopped();
                        // The source PCF is cast to SchemaReader because createPcf builds only a
                        // SchemaReader for type 1.
                        p.inputContext = new XmlDocumentMapper( (Document) l_oDocument, (SchemaReader) m_PcfSource );
                        break;
                    }
                    catch ( SAXException e ) {
                        p.getQueue().addLast( new Error( e.getMessage(), "", 2, 2, 5001 ) );
                        return false;
                    }
                }
                default:
                    p.getQueue().addLast( new Error( "Unknown mapping type, when setting input", "", 2, 2, 1005 ) );
                    return false;
            }
            return true;
        }
        catch ( UnsupportedEncodingException e ) {
            // The encoding names used on this path are fixed strings, so this exception is treated
            // as an internal error and rethrown unchecked instead of being queued.
            throw new MapperInternalError( "UnsupportedEncodingException caught in SetInput()", e );
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Sets the string as the source input document.
     */
    public final boolean setInput(
        String p_sInput
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            checkNotStopped();
            MessageState p = getState();
            p.getQueue().clear();
            p.resetError();
            p.clearContexts();

            synchronized (this) {
                p.configure( m_eOutputEncodingScheme,
                             m_sOutputEncodingSchemeName,
                             m_bOutputBOM,
                             m_eInputEncodingScanLength,
                             this.m_bStopOnError );
            }

            // Error 1007 when the definition has no source PCF object.
            if ( m_PcfSource == null ) {
                p.getQueue().addLast( new Error( "Input PCF does not exist", "", 2, 2, 1007 ) );
                return false;
            }
            switch ( m_eInputPcfType ) {
                case 0: {
                    // A String is already decoded, so there is no byte-level encoding detection
                    // here; the factory parses the text directly and null means it is not a
                    // readable message.
                    MessageElement l_oMessage = ( (MessageFactory) m_PcfSource ).parse( p_sInput );
                    if ( l_oMessage == null ) {
                        p.getQueue().addLast( new Error( "Could not parse input string", "", 2, 2, 6004 ) );
                        return false;
                    }

                    checkNotStopped();
                    // Validation problems are queued as input-stage errors; they refuse the input
                    // only when the state's active flag, which doMapping copies from
                    // stop-on-error, is true, otherwise the invalid message is still mapped.
                    ValidationErrorCollection l_oInputErrors = l_oMessage.validate();
                    if ( l_oInputErrors.count() != 0 ) {
                        recordValidationErrors( l_oInputErrors, 2 );
                        if ( p.active )
                            return false;
                    }
                    // The message name becomes the label used to find the output type; a name the
                    // definition does not list gives error 6009.
                    p.label = l_oMessage.getName();
                    if ( !m_PcfFile.hasProperty( p.label ) ) {
                        p.getQueue().addLast( new Error( "Given input document isn't of a known type for this mapping", p.label, 2, 2, 6009 ) );
                        return false;
                    }

                    checkNotStopped();
                    p.inputContext = new ElementContext( l_oMessage );
                    break;
                }
                case 1: {
                    try {
                        DOMParser l_oParser = new DOMParser();

                        // Exclude ignorable whitespace from the parsed document
                        l_oParser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
                        // Do not resolve external entities
                        l_oParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        l_oParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                        XmlErrorCollector l_oXmlErrors = new XmlErrorCollector( p.getQueue() );
                        l_oParser.setErrorHandler( l_oXmlErrors );
                        // A StringReader hands the parser characters, so an encoding named in the
                        // XML declaration does not change decoding, and no applyDocumentEncoding
                        // call follows on this path.
                        InputSource l_oSource = new InputSource( new StringReader( p_sInput ) );
                        try {
                            l_oParser.parse( l_oSource );
                        }
                        catch ( IOException e ) {
                            p.getQueue().addLast( new Error( e.getMessage(), "", 2, 2, 5001 ) );
                            return false;
                        }
                        if ( l_oXmlErrors.hasError() ) {
                            p.getQueue().addAll( l_oXmlErrors.errors );
                            return false;
                        }

                        checkNotStopped();
                        Node l_oDocument = ( (AbstractDOMParser) l_oParser ).getDocument();
                        p.label = ( (Document) l_oDocument ).getDocumentElement().getNodeName();
                        if ( !m_PcfFile.hasProperty( p.label ) ) {
                            p.getQueue().addLast( new Error( "Given input document isn't of known type", p.label, 2, 2, 5004 ) );
                            return false;
                        }
                        p.inputContext = new XmlDocumentMapper( (Document) l_oDocument, (SchemaReader) m_PcfSource );
                        break;
                    }
                    catch ( SAXException e ) {
                        p.getQueue().addLast( new Error( e.getMessage(), "", 2, 2, 5001 ) );
                        return false;
                    }
                }
                default:
                    p.getQueue().addLast( new Error( "Unknown mapping type, when setting input", "", 2, 2, 1005 ) );
                    return false;
            }
            return true;

        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Maps the current input to the current output.
     */
    public final boolean doMapping(
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            checkNotStopped();
            MessageState p = getState();

            // copy initialization flags for the mapping from the state
            synchronized (this) {
                // The current settings are copied into the state at the start of every mapping:
                // active holds stop-on-error, priority the output encoding code, tag the encoding
                // name and enabled the BOM flag; the output methods read only these copies.
                p.active = m_bStopOnError;
                p.priority = m_eOutputEncodingScheme;
                p.tag = m_sOutputEncodingSchemeName;
                p.enabled = m_bOutputBOM;
            }

            // Without a successful setInput or readInputFile there is no inputContext, and mapping
            // is refused with 1006.
            if ( null == p.inputContext ) {
                p.getQueue().addLast( new Error( "No input to map, call set input string first", "", 3, 2, 1006 ) );
                return false;
            }

            // The output document type is the property value stored under the input label, so an
            // input labelled X maps to whatever type the definition lists for X.
            String l_sOutputType = m_PcfFile.getProperty( p.label );

            try {
                switch ( m_eOutputPcfType ) {
                    case 0:
                        // EDI output starts from an empty message of that type from the target
                        // factory, wrapped in an EdiMapping that the runtime writes into.
                        p.outputMessage = ( (MessageFactory) m_PcfTarget ).createMessage( l_sOutputType );
                        p.outputContext = new EdiMapping( p.outputMessage );
                        break;
                    case 1: {
                        StringBuffer l_sHeader = new StringBuffer();
                        StringBuffer l_sDocType = new StringBuffer();
                        // Header type, header text and document type are read from the definition
                        // on each run and passed to the XML context.
                        int l_eHeaderType = m_PcfFile.getHeaderInfo( l_sHeader, l_sDocType );
                        if ( 0 == p.priority ) // if state is set for encoding on the source document
                            p.tag = p.errorText;
                        // With priority 0 the encoding name has just been replaced by errorText,
                        // the name found on the input, so for example an XML source declared as
                        // ISO-8859-1 gives output declared the same way.
                        p.outputContext = new XmlDocumentContext( new DocumentImpl(),
                                                                  (SchemaReader) m_PcfTarget,
                                                                  l_sOutputType,
                                                                  m_namespaces,
                                                                  l_eHeaderType,
                                                                  l_sHeader.toString(),
                                                                  l_sDocType.toString(),
                                                                  p.tag );
                        break;
                    }
                    default:
                        p.getQueue().addLast( new Error( "Unknown mapping type", "", 3, 2, 1005 ) );
                        return false;
                }

                // Last stop check before the runtime starts; during run, stopping relies on
                // PcfFile.setStopped, called by stopAllMappings.
                checkNotStopped();
                // Pass the stop on error flag to the runtime
                m_PcfFile.getRuntime().setStopOnError( p.active );
                // run writes into outputContext in place; both contexts stay in the state so
                // getOutput and doAdditiveMapping can use them later.
                m_PcfFile.run( p.inputContext, p.outputContext, p.label );

            }
            catch ( RimuError oError ) {
                // A thrown RimuError is always recorded; the run counts as failed only under
                // stop-on-error or severity 2, otherwise the method goes on to collect runtime
                // errors and returns true.
                recordRimuError( oError );
                if ( p.active || oError.getSeverity() == 2 )
                    return false;
            }

            // transfer Rimu errors from RuntimeContext
            int l_iErrorCount = m_PcfFile.getRuntime().getErrorCount();
            // Errors the runtime gathered without throwing are copied into the queue after the
            // run, so a true result can still come with error entries.
            for ( int i = 0; i < l_iErrorCount; ++i ) {
                RimuError l_oError = m_PcfFile.getRuntime().getError( i );
                recordRimuError( l_oError );
            }

            return true;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Returns the current output document as a string.
     */
    public final String getOutput(
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return null;
            }
            checkNotStopped();
            MessageState p = getState();
            // outputContext stays null until doMapping gets past its own checks; error 1160 tells
            // the caller that no output was produced.
            if ( null == p.outputContext ) {
                getErrors().add( new Error( "There is no output message as the mapping failed", "", 4, 2, 1160 ) );
                return null;
            }

            switch ( m_eOutputPcfType ) {
                case 0:
                    // EDI output is returned as the message's own encoded text; the output
                    // encoding and BOM settings apply only to the byte and file forms.
                    return p.outputMessage.getEncodedValue();
                case 1: {
                    ( (XmlDocumentContext) p.outputContext ).reset();
                    // reset is called before getFirstNode, and the whole owner document of that
                    // node is serialized, not just the node.
                    Node l_oNode = ( (XmlDocumentContext) p.outputContext ).getFirstNode();
                    if ( l_oNode != null ) {
                        CharArrayWriter l_oWriter = new CharArrayWriter();
                        // A null OutputFormat leaves the serializer on its defaults, so this
                        // string form does not follow the configured output encoding.
                        BaseMarkupSerializer l_oSerializer = new XMLSerializer( l_oWriter, null );
                        try {
                            l_oSerializer.serialize( l_oNode.getOwnerDocument() );
                        }
                        catch ( IOException e ) {
                            p.getQueue().addLast( new Error( "Error occurred retrieving XML output as string", "", 4, 2, 5010 ) );
                        }
                        // Also reached after a serialization IOException, in which case the text
                        // written so far is returned alongside error 5010.
                        return l_oWriter.toString();
                    } else
                        p.getQueue().addLast( new Error( "Couldn't retrieve output node", "", 4, 2, 5007 ) );
                    return null;
                }
                default:
                    p.getQueue().addLast( new Error( "Unknown mapping type, when retrieving string", "", 4, 2, 1005 ) );
                    return null;
            }
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return null;
    }

    /**
     * Returns the current output document as a byte array.
     */
    public final byte[] getBytesOutput(
        )
    {
        m_oStateLock.acquire();
        MessageState p = null;
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return null;
            }
            checkNotStopped();
            p = getState();
            if ( null == p.outputContext ) {
                getErrors().add( new Error( "There is no output message as the mapping failed", "", 4, 2, 1160 ) );
                return null;
            }

            // If we're using output encoding from source document, use BOM as openned
            if ( 0 == p.priority )
                p.enabled = p.closed;

            // With priority 0 the BOM flag has just been copied from closed, the flag set while
            // reading the source. EDI bytes then go through getEncodedOutputBytes and XML through
            // writeXmlOutput into memory.
            switch ( m_eOutputPcfType ) {
                case 0:
                    return getEncodedOutputBytes();
                case 1: {
                    ByteArrayOutputStream l_oOutputStream = new ByteArrayOutputStream();
                    if ( writeXmlOutput( l_oOutputStream ) )
                        return l_oOutputStream.toByteArray();
                    else
                        return null;
                }
                default:
                    p.getQueue().addLast( new Error( "Unknown mapping type, when retrieving string", "", 4, 2, 1005 ) );
                    return null;
            }
        }
        catch ( UnsupportedEncodingException e ) {
            throw new MapperInternalError( "UnsupportedEncodingException caught in GetBytesOutput()", e );
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        }
        catch ( IOException e ) {
            p.getQueue().addLast( new Error( e.getMessage(), "", 4, 2, 1001 ) );
        } finally {
            m_oStateLock.release();
        }

        return null;
    }

    /**
     * Adds the byte array to the current input document.
     */
    public final boolean addInput(
        byte[] p_binInput
        )
    {
        m_oStateLock.acquire();
        try {
            MessageState p = getState();
            // The existing queue is set aside and a fresh one installed, because setInput clears
            // the queue; the new messages are appended to the old list afterwards so both survive.
            java.util.LinkedList  l = p.getQueue();
            p.setQueue( new java.util.LinkedList() );
            // preserve output for future mapping
            Context l_oTempOutputContext = p.outputContext;
            // The output context and message are saved because setInput calls clearContexts;
            // putting them back lets doAdditiveMapping map the new input into the output already
            // built.
            MessageElement l_oTempOutputMessage = p.outputMessage;
            boolean l_bReturn = setInput( p_binInput );
            p.outputContext = l_oTempOutputContext;
            p.outputMessage = l_oTempOutputMessage;
            // Old messages come first, then those from this input, and the merged list becomes the
            // queue again.
            l.addAll( p.getQueue() );
            p.setQueue( l );
            return l_bReturn;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
            return false;
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Adds the string to the current input document.
     */
    public final boolean addInput(
        String p_sInput
        )
    {
        m_oStateLock.acquire();
        try {
            MessageState p = getState();
            // Same sequence as the byte form: keep the old queue and output, read the new input,
            // then restore the output and merge the messages.
            java.util.LinkedList  l = p.getQueue();
            p.setQueue( new java.util.LinkedList() );
            // preserve output for future mapping
            Context l_oTempOutputContext = p.outputContext;
            MessageElement l_oTempOutputMessage = p.outputMessage;
            boolean l_bReturn = setInput( p_sInput );
            p.outputContext = l_oTempOutputContext;
            p.outputMessage = l_oTempOutputMessage;
            l.addAll( p.getQueue() );
            p.setQueue( l );
            return l_bReturn;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
            return false;
        } finally {
            m_oStateLock.release();
        }
    }

    /**
     * Maps the current input to the current output without cleaning up first.
     */
    public final boolean doAdditiveMapping(
        )
    {
        m_oStateLock.acquire();
        try {
            if ( m_PcfFile == null ) {
                getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
                return false;
            }
            checkNotStopped();
            MessageState p = getState();
            try {
                // Unlike doMapping, this neither copies the settings into the state nor creates a
                // new output, so it needs both contexts from earlier calls and uses the
                // stop-on-error copy made by the last doMapping.
                if ( p.inputContext == null ) {
                    p.getQueue().addLast( new Error( "No input to map, call SetInput first", "", 3, 2, 1006 ) );
                    return false;
                }
                if ( p.outputContext == null ) {
                    p.getQueue().addLast( new Error( "No output to map into, call DoMapping first", "", 3, 2, 1006 ) );
                    return false;
                }

                // Runs the definition again into the existing output, so results build up across
                // inputs; errors are then handled as in doMapping.
                m_PcfFile.run( p.inputContext, p.outputContext, p.label );
            }
            catch ( RimuError oError ) {
                recordRimuError( oError );
                if ( p.active || oError.getSeverity() == 2 )
                    return false;
            }

            int l_iErrorCount = m_PcfFile.getRuntime().getErrorCount();
            for ( int i = 0; i < l_iErrorCount; ++i ) {
                RimuError l_oError = m_PcfFile.getRuntime().getError( i );
                recordRimuError( l_oError );
            }

            return true;
        }
        catch ( RimuError oError ) {
            recordRimuError( oError );
        } finally {
            m_oStateLock.release();
        }

        return false;
    }

    /**
     * Loads the PCF file with the given name.
     */
    public final boolean loadDefinition(
        String p_sFileName
        )
    {
        return loadDefinition( p_sFileName, null );
    }

    /**
     * Loads the PCF file with the given name.
     */
    public final boolean loadDefinition(
        String                 p_sFileName,
        DBConnectionCallback p_oCallback
        )
    {
        try {
            // The file is opened read-only and passed on as a FileInputStream over the same
            // descriptor; a missing or unreadable file throws IOException and is reported as 1002.
            RandomAccessFile oRandomAccessStream = new RandomAccessFile( p_sFileName, "r" );
            if ( oRandomAccessStream == null ) {
                getErrors().addLast( new Error( "Could not load Rimu code", "", 0, 2, 1002 ) );
                return false;
            } else {
                return loadDefinition( new FileInputStream( oRandomAccessStream.getFD() ), p_oCallback );
            }

        }
        catch ( java.io.IOException oError ) {
            getErrors().addLast( new Error( "Could not load Rimu code", "", 0, 2, 1002 ) );
            return false;
        }

    }

    /**
     * Load the embedded PCF files from the given stream on a counting gate.
     */
    public final boolean loadDefinition(
        InputStream p_oStream
        )
    {
        return loadDefinition( p_oStream, null );
    }

    /**
     * Load the embedded PCF files from the given stream on a counting gate.
     */
    public final boolean loadDefinition(
        InputStream          p_oStream,
        DBConnectionCallback p_oCallback
        )
    {
        // The load goes through m_oStateLock.invokeWhenIdle with a MapperInvoker and the arguments
        // this mapper, the stream and the callback; the result comes back as a Boolean and is
        // unwrapped here.
        return ( (Boolean) m_oStateLock.invokeWhenIdle( new MapperInvoker( this ),
                                                        new Object[] {this, p_oStream, p_oCallback} ) ).booleanValue();
    }

    /**
     * Load the embedded PCF files from the given stream.
     */
    private synchronized boolean loadDefinitionInternal(
        InputStream          p_oStream,
        DBConnectionCallback p_oCallback
        )
    {
        // Everything from the previous definition is dropped first, so a failed load leaves the
        // mapper with no definition and later calls report 1012.
        getErrors().clear();
        m_eInputPcfType = -1;
        m_eOutputPcfType = -1;
        m_namespaces = "";
        m_PcfFile = null;
        // The new PcfFile is kept in a local and stored in m_PcfFile only after both the source
        // and target PCFs are created.
        PcfFile l_NewPcfFile = new PcfFile( p_oCallback );

        if ( !l_NewPcfFile.load( p_oStream ) ) {
            getErrors().addLast( new Error( "Could not load Rimu code", "", 0, 2, 1002 ) );
            return false;
        }

        // The definition carries the source and target PCFs as embedded entries named InputPCF and
        // OutputPCF, each given as a stream with a length and an offset.
        ExternalSource l_oInputPcf = l_NewPcfFile.getEntry( "InputPCF" );
        if ( l_oInputPcf == null ) {
            getErrors().addLast( new Error( "Could not retrieve source PCF from definition", "", 0, 2, 1003 ) );
            return false;
        }
        // The type code is stored before createPcf, which queues 1005 for an unknown code and
        // returns null; the caller then stops without adding another message.
        m_eInputPcfType = l_NewPcfFile.getSourceType();
        m_PcfSource = createPcf( m_eInputPcfType, l_oInputPcf.stream, l_oInputPcf.length, l_oInputPcf.offset );
        if ( m_PcfSource == null )
            return false;

        ExternalSource l_oOutputPcf = l_NewPcfFile.getEntry( "OutputPCF" );
        if ( l_oOutputPcf == null ) {
            getErrors().addLast( new Error( "Could not retrieve target PCF from definition", "", 0, 2, 1004 ) );
            return false;
        }
        m_eOutputPcfType = l_NewPcfFile.getTargetType();
        m_PcfTarget = createPcf( m_eOutputPcfType, l_oOutputPcf.stream, l_oOutputPcf.length, l_oOutputPcf.offset );
        if ( m_PcfTarget == null )
            return false;
        // Storing the definition last marks the load as complete for every null check in this
        // class.
        m_PcfFile = l_NewPcfFile;
        return true;
    }

    /**
     * Transfer the Validation errors from the symphonia validation to Mapper Errors
     */
    private void recordValidationErrors(
        ValidationErrorCollection p_oErrors,
        int                       p_iSeverity
        )
    {
        // Each validation error becomes a mapper error numbered 6000 plus the validator's number,
        // e.g. 12 becomes 6012; an error type of 0 gives 1 as the fourth argument and anything
        // else 0, and the error's path becomes its source.
        int l_iErrorCount = p_oErrors.count();
        for ( int i = 0; i < l_iErrorCount; ++i ) {
            ValidationError l_oValError = p_oErrors.item( i );
            int l_iErrorNumber = 6000 + l_oValError.getErrorNumber();
            getErrors().addLast( new Error( l_oValError.getError(), l_oValError.getPath(), p_iSeverity, ( 0 == l_oValError.getErrType() ) ? 1 : 0, l_iErrorNumber ) );
        }
    }

    /**
     * Transfer the Rimu errors from the symphonia runtime to Mapper Errors
     */
    private void recordRimuError(
        RimuError oError
        )
    {
        // Runtime errors use 3 as the stage argument and keep the RimuError's own severity and
        // number, with an empty source.
        getErrors().addLast( new Error( oError.getMessage(), "", 3, oError.getSeverity(), oError.getErrorNum() ) );
    }

    /**
     * Build the name used to save an output file.
     */
    private String buildOutputFileName(
        String p_sOriginalFileName,
        String p_sFormat,
        int    p_iCount
        )
    {
        // An empty format keeps the input file name unchanged.
        if ( p_sFormat.length() == 0 )
            return p_sOriginalFileName;

        String l_sFileNameBase = p_sOriginalFileName;
        String l_sFileNameExt = "";
        // The first dot splits name from extension, so 'a.b.c' gives base 'a' and extension 'b.c';
        // with no dot the extension is empty.
        int    l_iExtPos = l_sFileNameBase.indexOf( '.' );
        if ( l_iExtPos == -1 ) {
            l_sFileNameBase = p_sOriginalFileName;
        } else {
            l_sFileNameBase = p_sOriginalFileName.substring( 0, l_iExtPos );
            l_sFileNameExt = p_sOriginalFileName.substring( l_iExtPos + 1 );
        }

        String l_sResult = "";
        int    l_iLocatorPos = p_sFormat.indexOf( '%' );
        // Each pass copies the text before the next '%', replaces the two-character code (%n base,
        // %e extension, %i count, any other letter dropped) and continues after it. Example:
        // 'report.edi' with '%n_%i.%e' and count 3 builds 'report', then '_3', then '.edi', giving
        // 'report_3.edi'.
        while ( l_iLocatorPos != -1 ) {
            // A '%' as the very last character empties the remaining format, so nothing from that
            // remainder, including any text before the '%', is copied.
            if ( l_iLocatorPos == p_sFormat.length() - 1 ) {
                p_sFormat = "";
                break;
            }
            l_sResult += p_sFormat.substring( 0, l_iLocatorPos );
            if ( p_sFormat.charAt( l_iLocatorPos + 1 ) == 'n' )
                l_sResult += l_sFileNameBase;
            else if ( p_sFormat.charAt( l_iLocatorPos + 1 ) == 'e' )
                l_sResult += l_sFileNameExt;
            else if ( p_sFormat.charAt( l_iLocatorPos + 1 ) == 'i' )
                l_sResult += Integer.toString( p_iCount );
            p_sFormat = p_sFormat.substring( l_iLocatorPos + 2 );
            l_iLocatorPos = p_sFormat.indexOf( '%' );
        }

        // Any text after the last code is appended as it stands.
        return l_sResult + p_sFormat;
    }

    /**
     * Creates a target or source pcf from the info in the embedded pcf file.
     */
    private Object createPcf(
        int         p_iType,
        InputStream p_oStream,
        int         p_iLength,
        int         p_iOffSet
        )
    {
        Object l_oResult = null;
        // Type 0 builds a MessageFactory from the stream and type 1 a SchemaReader that also takes
        // the entry's length and offset; any failure queues an error and leaves the result null.
        switch ( p_iType ) {
            case 0:
                try {
                    MessageFactory l_mf = new MessageFactory();
                    l_mf.loadDefinition( p_oStream );
                    l_oResult = l_mf;
                }
                catch ( InvalidFileException e ) {
                    getErrors().addLast( new Error( e.getMessage(), "", 0, 2, 6002 ) );
                }
                catch ( NoClassDefFoundError e ) {
                    // Rethrown so that a missing class reaches the caller instead of being folded
                    // into error 6003 by the catch-all below.
                    throw e;
                }
                catch ( java.lang.Throwable e ) {
                    getErrors().addLast( new Error( "Unexpected error when loading PCF from definition file", "", 0, 2, 6003 ) );
                }
                break;
            case 1:
                try {
                    SchemaReader l_sr = new SchemaReader();
                    if ( l_sr.load( p_oStream, p_iLength, p_iOffSet ) == true )
                        l_oResult = l_sr;
                    else
                        getErrors().addLast( new Error( "Could not load PCF from definition file", "", 0, 2, 5002 ) );
                }
                catch ( java.lang.Throwable e ) {
                    getErrors().addLast( new Error( "Unexpected error when loading PCF from definition file", "", 0, 2, 5003 ) );
                }
                break;
            default:
                getErrors().addLast( new Error( "Unknown PCF type in definition file", "", 0, 2, 1005 ) );
                break;
        }
        return l_oResult;
    }

    /**
     * Converts the state's output message into a byte array, handling
     * encoding scheme and BOM settings.
     */
    private byte[] getEncodedOutputBytes(
        ) throws IOException
    {
        MessageState l_oState = getState();
        String          l_sOutput = l_oState.outputMessage.getEncodedValue();

        if ( l_sOutput != null ) {
            // UCS-2 (3) is the fallback. With priority 0 the encoding detected on the input is
            // reused unless it is 4, a named encoding this EDI path does not produce, which queues
            // warning 1154 and keeps UCS-2; otherwise priority itself is the code.
            int l_iEncoding = 3;
            if ( 0 == l_oState.priority ) {
                // use the encoding detected on the input where possible
                if ( 4 == l_oState.index )
                    l_oState.getQueue().add( new Error( "Cannot use encoding scheme of input for output encoding as it is not supported (defaulting to Unicode)", "", 4, 1, 1154 ) );
                else
                    l_iEncoding = l_oState.index;
            } else
                l_iEncoding = l_oState.priority;

            // Exactly one branch below fills l_aBytes; codes other than 2 and 3, such as 1 for
            // ASCII, are encoded with the platform default charset.
            byte[] l_aBytes = null;

            if ( 3 == l_iEncoding ) {
                // Code for UCS2 encoding
                if ( l_oState.aborted )
                    l_aBytes = l_sOutput.getBytes( "UnicodeBig" );
                else
                    l_aBytes = l_sOutput.getBytes( "UnicodeLittle" );
                // remove the BOM if the chosen option dictates
                if ( !l_oState.enabled && l_aBytes.length >= 3 ) {
                    // Java's UnicodeBig and UnicodeLittle encoders write a two-byte BOM first, so
                    // removing it means dropping bytes 0 and 1; aborted, set when EDI input was
                    // big-endian, keeps that byte order on output. For 'A', little-endian gives FF
                    // FE 41 00, trimmed to 41 00.
                    byte[] l_aTemp = new byte[l_aBytes.length - 2];
                    System.arraycopy( l_aBytes, 2, l_aTemp, 0, l_aTemp.length );
                    l_aBytes = l_aTemp;
                }
            } else if ( 2 == l_iEncoding ) {
                // Code for UTF-8 encoding
                ByteArrayOutputStream l_oTempStream = new ByteArrayOutputStream();

                // add BOM if the encoding scheme details
                if ( l_oState.enabled ) {
                    // Java's UTF-8 encoder writes no BOM, so the three standard UTF-8 BOM bytes
                    // are written by hand when enabled is set.
                    l_oTempStream.write( 0xEF );
                    l_oTempStream.write( 0xBB );
                    l_oTempStream.write( 0xBF );
                }
                l_oTempStream.write( l_sOutput.getBytes( "UTF-8" ) );

                l_aBytes = l_oTempStream.toByteArray();

            } else {
                // Default implementation for default, ASCII and other encodings
                l_aBytes = l_sOutput.getBytes();
            }

            return l_aBytes;
        } else
            return null;
    }

    /**
     * Writes the Xml output to the given stream, handling DTD information and encoding.
     */
    private boolean writeXmlOutput(
        OutputStream p_oStream
        ) throws IOException
    {
        MessageState l_oState = getState();
        // With priority 0 the encoding name found on the input (errorText) is used, otherwise the
        // configured name in tag, as copied by doMapping.
        String  l_sEncoding = null;
        if ( 0 == l_oState.priority ) // if state is set for encoding on the source document
            l_sEncoding = l_oState.errorText;
        else
            l_sEncoding = l_oState.tag;

        ( (XmlDocumentContext) l_oState.outputContext ).reset();
        // The document is reached through its first node after a reset, as in getOutput.
        Node l_oNode = ( (XmlDocumentContext) l_oState.outputContext ).getFirstNode();
        if ( l_oNode != null ) {
            Document l_oDocument = l_oNode.getOwnerDocument();

            // Map to the java name
            String l_sJavaEncodingName = toEncodingName( l_sEncoding );
            // The Java writer and the XML declaration need different names: 'ucs-2' writes with
            // UnicodeLittle but is declared as 'utf-16', and 'ascii' gives a null Java name so the
            // writer uses the platform default; other names serve both as given.
            OutputStreamWriter  l_oStreamWriter = ( l_sJavaEncodingName == null )
                ? new OutputStreamWriter( p_oStream )
                : new OutputStreamWriter( p_oStream, l_sJavaEncodingName );

            // Map the encoding for the XML writer
            if ( l_sEncoding.equals( UCS2_ENCODING ) )
                l_sEncoding = UTF16_ENCODING;

            // The OutputFormat gets the document and the declared encoding with indenting off, and
            // the serializer writes through the stream writer built above.
            OutputFormat l_oOutputFormat = new OutputFormat( l_oDocument, l_sEncoding, false );
            BaseMarkupSerializer l_oSerializer = new XMLSerializer( l_oStreamWriter, l_oOutputFormat );
            l_oSerializer.serialize( l_oDocument );
            return true;
        } else {
            l_oState.getQueue().addLast( new Error( "Couldn't retrieve output node", "", 4, 2, 5007 ) );
            return false;
        }
    }

    /**
     * Writes the current output document to the given file.
     */
    private boolean writeOutputFile(
        String p_sFileName
        )
    {
        FileOutputStream p_oStream = null;
        try {
            MessageState l_oState = getState();
            // If we're using output encoding from source document, use BOM as openned
            if ( 0 == l_oState.priority )
                l_oState.enabled = l_oState.closed;

            // The BOM copy above follows the same rule as getBytesOutput. The file is created or
            // truncated before the output type is checked, so an unknown type still leaves an
            // empty file behind.
            p_oStream = new FileOutputStream( p_sFileName );

            switch ( m_eOutputPcfType ) {
                case 0: {
                    byte[] l_aEncodedBytes = getEncodedOutputBytes();
                    if ( l_aEncodedBytes != null ) {
                        p_oStream.write( l_aEncodedBytes );
                        p_oStream.close();
                        p_oStream = null;
                        return true;
                    } else {
                        p_oStream.close();
                        getErrors().add( new Error( "Unable to retrieve output EDI message", "", 4, 2, 1050 ) );
                        return false;
                    }
                }
                case 1: {
                    boolean l_bReturnValue = writeXmlOutput( p_oStream );
                    p_oStream.close();
                    p_oStream = null;
                    return l_bReturnValue;
                }
                default:
                    getErrors().addLast( new Error( "Unknown mapping type, when outputting file", "", 4, 2, 1005 ) );
                    return false;
            }
        } catch ( IOException e ) {
            // The stack trace goes to standard error and the message is also queued as 1050.
            e.printStackTrace();
            getErrors().add( new Error( e.getMessage(), "", 4, 2, 1050 ) );
            return false;
        }

        finally {
            try {
                if ( p_oStream != null )
                    p_oStream.close();
            } catch ( IOException e ) {
            }
        }
    }

    /**
     * Converts the supplied XML encoding name to a name appropriate for the
     * Java OutputStreamWriter.
     */
    private String toEncodingName(
        String p_sXmlEncoding
        )
    {
        // Map to the java name
        if ( p_sXmlEncoding.equalsIgnoreCase( UCS2_ENCODING ) )
            return "UnicodeLittle";

        else if ( p_sXmlEncoding.equalsIgnoreCase( ASCII_ENCODING ) )
            return null;                                // null selects the default writer encoding

        // Comparisons ignore case, so 'UCS-2' and 'ucs-2' both map to UnicodeLittle; any other
        // name, such as 'UTF-8', is passed through for OutputStreamWriter to resolve.
        return p_sXmlEncoding;
    }

    /**
     * Parses the byte array input into an EDI document.
     */
    private boolean parseEdiInput(
        byte[] p_binInput
        ) throws UnsupportedEncodingException
    {
        MessageState l_oState = getState();
        String l_sInput;
        // detectEncoding sets the state's index, may swap the array's bytes in place, and returns
        // how many BOM bytes to skip: 2 for a UTF-16 BOM, 3 for the UTF-8 BOM, otherwise 0.
        int    l_iSkip = detectEncoding( p_binInput );
        // An input that is only a BOM, such as the three UTF-8 BOM bytes alone, leaves nothing to
        // decode and the empty string is parsed.
        if ( l_iSkip >= p_binInput.length ) {
            l_sInput = "";                        // no content after the byte order mark
        } else if ( 1 == l_oState.index ) {
            // Latin-1 encoding with or without skip
            l_sInput = new String( p_binInput, l_iSkip, p_binInput.length - l_iSkip, LATIN1_ENCODING );
        } else if ( 3 == l_oState.index ) {
            // UCS2
            l_sInput = new String( p_binInput, l_iSkip, p_binInput.length - l_iSkip, "UnicodeLittle" );
        } else {
            // UTF encode
            l_sInput = new String( p_binInput, l_iSkip, p_binInput.length - l_iSkip, "UTF-8" );        //Default to UTF-8
        }

        // Index 1 was decoded as Latin-1, index 3 as UnicodeLittle because big-endian input was
        // already swapped, and anything else as UTF-8; the decoded text is parsed by the source
        // MessageFactory.
        MessageElement l_oMessage = ( (MessageFactory) m_PcfSource ).parse( l_sInput );

        checkNotStopped();
        // A null message means the text could not be parsed after decoding; error 6006.
        if ( null == l_oMessage ) {
            // failed to read the message with given encoding
            l_oState.getQueue().add( new Error( "Could not parse input message", "", 2, 2, 6006 ) );
            return false;
        }

        // As in the string form, validation errors refuse the input only when the state's active
        // flag is set.
        ValidationErrorCollection l_oInputErrors = l_oMessage.validate();
        if ( l_oInputErrors.count() > 0 ) {
            recordValidationErrors( l_oInputErrors, 2 );
            if ( l_oState.active )
                return false;
        }

        l_oState.label = l_oMessage.getName();
        if ( !m_PcfFile.hasProperty( l_oState.label ) ) {
            l_oState.getQueue().add( new Error( "Given input document isn't of a known type for this mapping", l_oState.label, 2, 2, 6008 ) );
            return false;
        }

        checkNotStopped();
        l_oState.inputContext = new ElementContext( l_oMessage );
        return true;
    }

    /**
     * Reads the given file in as the source input document.
     */
    private boolean readInputFile(
        String p_sFileName
        )
    {
        try {
            MessageState l_oState = getState();
            // Unlike setInput, the queue is not cleared here; mapDirectories clears it after each
            // file.
            l_oState.resetError();
            l_oState.clearContexts();

            synchronized (this) {
                l_oState.configure( m_eOutputEncodingScheme,
                                    m_sOutputEncodingSchemeName,
                                    m_bOutputBOM,
                                    m_eInputEncodingScanLength,
                                    this.m_bStopOnError );
            }

            if ( null == m_PcfSource ) {
                l_oState.getQueue().add( new Error( "Input PCF does not exist", "", 2, 2, 1010 ) );
                return false;
            }

            switch ( m_eInputPcfType ) {
                case 0: {
                    RandomAccessFile p_oInput = null;
                    byte[] binInput;
                    try {
                        p_oInput = new RandomAccessFile( p_sFileName, "r" );
                        // readFully either fills the array or throws, and the finally block closes
                        // the file on both paths; an IOException is queued as 1011 by the outer
                        // catch.
                        binInput = new byte[(int)p_oInput.length()];
                        p_oInput.readFully( binInput );
                    } finally {
                        if ( p_oInput != null ) {
                            try {
                                p_oInput.close();
                            } catch ( IOException e ) {
                            }
                        }
                    }

                    return parseEdiInput( binInput );
                }
                case 1: {
                    try {
                        DOMParser l_oParser = new DOMParser();
                        // Exclude ignorable whitespace from the parsed document
                        l_oParser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
                        // Do not resolve external entities
                        l_oParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        l_oParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        XmlErrorCollector l_oXmlErrors = new XmlErrorCollector( l_oState.getQueue() );
                        l_oParser.setErrorHandler( l_oXmlErrors );
                        // With priority 0, closed is set to true for XML files, so writeOutputFile
                        // later turns the output BOM on.
                        if ( 0 == l_oState.priority )
                            l_oState.closed = true;
                        // openInputSource reads the whole file and, through toInputSource, picks a
                        // decoding from BOM or NUL bytes before the parser sees the data.
                        l_oParser.parse( openInputSource( p_sFileName ) );
                        if ( l_oXmlErrors.hasError() ) {
                            l_oState.getQueue().addAll( l_oXmlErrors.errors );
                            return false;
                        }
                        Node l_oDocument = ( (AbstractDOMParser) l_oParser ).getDocument();
                        l_oState.label = ( (Document) l_oDocument ).getDocumentElement().getNodeName();
                        // Records the declared encoding in the state, which the output side uses
                        // when priority is 0.
                        applyDocumentEncoding( (Document) l_oDocument );
                        if ( !m_PcfFile.hasProperty( l_oState.label ) ) {
                            l_oState.getQueue().addLast( new Error( "Given input document isn't of known type", l_oState.label, 2, 2, 5004 ) );
                            return false;
                        }

                        l_oState.inputContext = new XmlDocumentMapper( (Document) l_oDocument, (SchemaReader) m_PcfSource );
                        break;
                    }
                    catch ( SAXException e ) {
                        l_oState.getQueue().addLast( new Error( e.getMessage(), "", 2, 2, 5001 ) );
                        return false;
                    }
                }
                default:
                    break;
            }
            return true;

        }
        catch ( UnsupportedEncodingException e ) {
            throw new MapperInternalError( "UnsupportedEncodingException caught in ReadInput()", e );
        }
        catch ( IOException e ) {
            getState().getQueue().add( new Error( e.getMessage(), "", 2, 2, 1011 ) );
            return false;
        }
    }

    /**
     * Builds a Xerces input source for a given byte array.
     */
    private InputSource toInputSource( byte[] p_binInput ) throws UnsupportedEncodingException
    {
        // Fewer than two bytes skip detection and go to the parser as raw bytes.
        if ( p_binInput.length >= 2 ) {
            String l_sEncoding = null;
            MessageState l_oState = getState();

            // BOM checks come first; when one is found and priority is 0, enabled is set so a
            // later output can carry a BOM too.
            if ( ( (byte) 0xFF == p_binInput[0] ) && ( (byte) 0xFE == p_binInput[1] ) ) {
                // UCS-2 LE BOM + first char
                l_sEncoding = "UnicodeLittle";
                if ( 0 == l_oState.priority )
                    l_oState.enabled = true;
            } else if ( ( (byte) 0xFE == p_binInput[0] ) && ( (byte) 0xFF == p_binInput[1] ) ) {
                // UCS-2 BE BOM + first char
                l_sEncoding = "UnicodeBig";
                if ( 0 == l_oState.priority )
                    l_oState.enabled = true;
            } else if ( ( p_binInput.length >= 3 ) && ( (byte) 0xEF == p_binInput[0] ) && ( (byte) 0xBB == p_binInput[1] ) && ( (byte) 0xBF == p_binInput[2] ) ) {
                // UTF-8 BOM + first char
                l_sEncoding = "UTF-8";
                if ( 0 == l_oState.priority )
                    l_oState.enabled = true;
            } else if ( (byte) 0 == p_binInput[1] ) {
                // UCS-2 LE without BOM + first char
                l_sEncoding = "UnicodeLittle";
            } else if ( (byte) 0 == p_binInput[0] ) {
                // UCS-2 BE without BOM + first char
                l_sEncoding = "UnicodeBig";
            }

            // Without a BOM, a NUL as the second byte points to little-endian text such as 'A' as
            // 41 00, and a NUL first to big-endian 00 41. A chosen charset decodes the whole array
            // to a String for the parser; otherwise the parser gets the raw bytes and finds the
            // encoding itself.
            if ( l_sEncoding != null ) {
                String l_sContent = new String( p_binInput, l_sEncoding );
                return new InputSource( new StringReader( l_sContent ) );
            }
        }
        return new InputSource( new ByteArrayInputStream( p_binInput ) );
    }

    /**
     * Opens an input stream based on the detection of encoding.
     */
    private InputSource openInputSource(
        String p_sFileName
        ) throws IOException
    {
        RandomAccessFile p_oReader = null;
        byte[] binInput;
        try {
            p_oReader = new RandomAccessFile( p_sFileName, "r" );
            // Same whole-file read as readInputFile's EDI path, closed in finally even when
            // reading fails; read errors propagate to the caller as IOException.
            binInput = new byte[(int)p_oReader.length()];
            p_oReader.readFully( binInput );
        } finally {
            if ( p_oReader != null ) {
                try {
                    p_oReader.close();
                } catch ( IOException e ) {
                }
                p_oReader = null;
            }
        }

        return toInputSource( binInput );
    }

    /**
     * Applies the document encoding to the document being parsed.
     */
    private void applyDocumentEncoding( Document p_oDoc )
    {
        String l_sEncoding = null;
        MessageState l_oState = getState();

        // Init to UTF-8
        l_oState.index = 2;
        // UTF-8 is assumed when the document names no encoding.
        l_oState.errorText = UTF8_ENCODING;

        // First retrieve the encoding from the DOC
        if ( !( p_oDoc instanceof CoreDocumentImpl ) ) {
            // read the encoding from the xml declaration
            NodeList l_oChildren = p_oDoc.getChildNodes();
            // For documents that are not Xerces CoreDocumentImpl, the encoding is taken from an
            // 'xml' processing instruction among the document's children.
            for ( int i = 0; i < l_oChildren.getLength(); ++i ) {
                Node l_oChild = l_oChildren.item( i );
                if ( ( l_oChild.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ) && ( XML_TARGET.equals( l_oChild.getNodeName() ) ) ) {
                    l_sEncoding = l_oChild.getAttributes().getNamedItem( ENCODING_ATTRIBUTE ).getNodeValue();
                    break;
                }
            }
        } else {
            // Xerces documents expose the encoding directly through CoreDocumentImpl.getEncoding.
            l_sEncoding = ( ( (CoreDocumentImpl) p_oDoc ).getEncoding() );
        }

        // Secondly if we have an encoding apply it
        if ( l_sEncoding != null ) {
            // Names compare case-insensitively: ucs-2 gives index 3, ascii or ISO-8859-1 index 1,
            // utf-8 index 2, and any other name index 4 with the name kept, e.g. 'UTF-16' gives
            // index 4 and errorText 'UTF-16'.
            if ( l_sEncoding.equalsIgnoreCase( UCS2_ENCODING ) ) {
                l_oState.index = 3;
                l_oState.errorText = l_sEncoding;
            } else if ( l_sEncoding.equalsIgnoreCase( ASCII_ENCODING ) || l_sEncoding.equalsIgnoreCase( LATIN1_ENCODING ) ) {
                l_oState.index = 1;
                l_oState.errorText = l_sEncoding;
            } else if ( l_sEncoding.equalsIgnoreCase( UTF8_ENCODING ) ) {
                l_oState.index = 2;
                l_oState.errorText = l_sEncoding;
            } else {
                l_oState.index = 4;
                l_oState.errorText = l_sEncoding;                // Try to use this encoding to output
            }
        }
    }

    /**
     * Do what ever we can to figure out the encoding of the given
     * byte array.
     */
    private int detectEncoding( byte[] p_binInput )
    {
        int i, j;

        MessageState l_oState = getState();
        // aborted is reset on each call and set only for big-endian input, which
        // getEncodedOutputBytes reads to keep that byte order on output.
        l_oState.aborted = false;

        if ( p_binInput.length >= 2 ) {
            // A UTF-16 BOM gives index 3 and skip 2; for big-endian the whole array is swapped in
            // place first, so the caller always decodes little-endian and the swapped BOM is
            // skipped too.
            if ( ( (byte) 0xFF == p_binInput[0] ) && ( (byte) 0xFE == p_binInput[1] ) ) {
                // UCS-2 LE BOM
                l_oState.index = 3;
                l_oState.errorText = UCS2_ENCODING;
                if ( 0 == l_oState.priority )
                    l_oState.closed = true;
                return 2;
            } else if ( ( (byte) 0xFE == p_binInput[0] ) && ( (byte) 0xFF == p_binInput[1] ) ) {
                // UCS-2 BE BOM
                l_oState.aborted = true;
                l_oState.index = 3;
                l_oState.errorText = UCS2_ENCODING;
                swapByteOrder( p_binInput );
                if ( 0 == l_oState.priority )
                    l_oState.closed = true;
                return 2;
            } else if ( ( p_binInput.length >= 3 ) && ( (byte) 0xEF == p_binInput[0] ) && ( (byte) 0xBB == p_binInput[1] ) && ( (byte) 0xBF == p_binInput[2] ) ) {
                // UTF-8 BOM
                l_oState.index = 2;
                l_oState.errorText = UTF8_ENCODING;
                if ( 0 == l_oState.priority )
                    l_oState.closed = true;
                return 3;
            }
        }

        if ( 0 == l_oState.priority ) // no BOM on the source document
            l_oState.closed = false;

        // Only the first limit bytes are scanned for NULs and UTF-8 sequences; limit is part of
        // the state's configuration.
        j = p_binInput.length;
        if ( j > l_oState.limit )
            j = l_oState.limit;        // test up to limit bytes only
        for ( i = 0; i < j; ++i ) {
            // The first NUL byte decides on UTF-16: at an odd index the low byte came first ('A'
            // as 41 00, NUL at 1), so it is little-endian; at an even index it is big-endian and
            // gets swapped. With no BOM the skip is 0.
            if ( (byte) 0 == p_binInput[i] ) {
                l_oState.index = 3;
                l_oState.errorText = UCS2_ENCODING;
                if ( i % 2 == 1 ) {                        // little-endian without BOM
                    ;
                } else {
                    // big-endian without BOM, swap into little-endian order
                    l_oState.aborted = true;
                    swapByteOrder( p_binInput );
                }
                return 0;
            }
        }

        // With no NULs, at least one well-formed multi-byte sequence and no malformed one selects
        // UTF-8; plain 7-bit text or any invalid high byte falls back to Latin-1.
        if ( containsUtf8Sequence( p_binInput, j ) ) {
            l_oState.index = 2;
            l_oState.errorText = UTF8_ENCODING;
        } else {                // Utf-8 sequences weren't found so assume default which is Latin-1
            l_oState.index = 1;
            l_oState.errorText = LATIN1_ENCODING;        //Default to latin 1
        }

        // no byte order mark to skip
        return 0;
    }

    /**
     * Determines if the input steam contains a UTF-8 sequence.
     */
    private boolean containsUtf8Sequence( byte[] p_binInput,
                                          int    p_iScannedLength
                                          )
    {
        // Records whether any multi-byte sequence has been seen; pure ASCII input leaves it false.
        boolean l_bTwoPointer = false;
        for ( int i = 0; i < p_iScannedLength; ++i ) {
            // Bytes below 0x80 are passed over. A lead byte's top four bits decide the length:
            // 1110 expects two continuation bytes and 110x one, each continuation needing top bits
            // 10; anything else, such as a stray continuation or a four-byte lead, returns false.
            if ( (byte) 0x80 == ( (byte) 0x80 & p_binInput[i] ) ) {
                byte l_bUCS2Count = (byte) ( ( (int)p_binInput[i] & 0xFF ) >>> 4 );
                if ( (byte) 0xE == l_bUCS2Count ) {
                    // three byte sequence: two continuation bytes follow
                    if ( i + 2 >= p_binInput.length )
                        return false;
                    // Example: E2 82 AC passes, with nibble E followed by two bytes whose top two
                    // bits are 10, and i moves past both. The bound check uses the array length,
                    // so a sequence may run past the scanned length.
                    if ( (byte) 0x2 == (byte) ( ( (int)p_binInput[++i] & 0xFF ) >>> 6 ) ) {
                        if ( (byte) 0x2 == (byte) ( ( (int)p_binInput[++i] & 0xFF ) >>> 6 ) ) {
                            l_bTwoPointer = true;
                        } else
                            return false;
                    } else
                        return false;
                } else if ( (byte) 0x6 == (byte) ( l_bUCS2Count >>> 1 ) ) {
                    // two byte sequence: one continuation byte follows
                    if ( i + 1 >= p_binInput.length )
                        return false;
                    // Example: C3 A9 has nibble C, C shifted right once is 6, and A9's top two
                    // bits are 10, so it counts as a sequence.
                    if ( (byte) 0x2 == (byte) ( ( (int)p_binInput[++i] & 0xFF ) >>> 6 ) ) {
                        l_bTwoPointer = true;
                    } else
                        return false;
                } else
                    return false;
            }
        }

        return l_bTwoPointer;
    }

    /**
     * Excahnges byte pairs of a byte array.
     */
    private void swapByteOrder( byte[] p_binInput
                                )
    {
        byte l_bTemp;
        int  l_iLength = p_binInput.length;
        // Swaps each pair in place, e.g. 00 41 00 42 becomes 41 00 42 00; with an odd length the
        // last byte is left alone.
        for ( int i = 0; i < l_iLength - 1; i += 2 ) {
            l_bTemp = p_binInput[i];
            p_binInput[i] = p_binInput[i + 1];
            p_binInput[i + 1] = l_bTemp;
        }
    }

    /**
     * Checks to see we are properly licensed.
     */
    private void checkLicense(
        )
    {
        try {
            ResourceBundle l_oBundle = null;

            try {
                l_oBundle = ResourceBundle.getBundle( "Mapper" );
            } catch ( MissingResourceException e ) {
                try {
                    l_oBundle = ResourceBundle.getBundle( "mapper" );
                } catch ( MissingResourceException ee ) {
                    URL l_url = Thread.currentThread().getContextClassLoader().getResource( "/Mapper.properties" );
                    if ( l_url == null )
                        l_url = Thread.currentThread().getContextClassLoader().getResource( "/mapper.properties" );
                    if ( l_url == null )
                        l_url = ( LOCK_CLASS == null ? LOCK_CLASS = loadClass( "com.aldazo.symphonia3.MessageFactory" ) : LOCK_CLASS ).getResource( "/Mapper.properties" );
                    if ( l_url == null )
                        l_url = ( LOCK_CLASS == null ? LOCK_CLASS = loadClass( "com.aldazo.symphonia3.MessageFactory" ) : LOCK_CLASS ).getResource( "/mapper.properties" );
                    if ( l_url == null )
                        throw ee;

                    // Open the resource
                    try {
                        l_oBundle = new PropertyResourceBundle( l_url.openStream() );
                    } catch ( java.io.IOException eeee ) {
                        throw ee;
                    }
                }
            }

            StringBuffer l_sbReferenceChallenge = new StringBuffer();
            int          l_iReply = LicenceCodec.checkLicense( l_oBundle, 3, 7, l_sbReferenceChallenge );
            if ( l_iReply == -1 )
                throw new InvalidKeyException( "You do not have a valid license to run the Symphonia Mapper.\n"
                                               + "Please contact Acme Software Sales (sales@acme-software.example).\n"
                                               + "Detail: A mapper.properties file was found but did not contain a valid license.\n"
                                               + l_sbReferenceChallenge.toString() );
            else if ( l_iReply == 4 )
                throw new InvalidKeyException( "Your Symphonia Mapper demonstration period has expired.\n"
                                               + "Please contact Acme Software Sales (sales@acme-software.example).\n"
                                               + "Detail: A Symphonia Mapper demonstration key was found, but it has expired.\n"
                                               + l_sbReferenceChallenge.toString() );
        } catch ( MissingResourceException e ) {
            throw new InvalidKeyException( "You do not have a license to run the Symphonia Mapper.\n"
                                           + "Please contact Acme Software Sales (sales@acme-software.example).\n"
                                           + "Detail: Could not find mapper.properties license file on the classpath." );
        } catch ( InvalidKeyException e ) {
            throw e;
        } catch ( java.lang.Throwable e ) {
            throw new InvalidKeyException( "You do not have a valid license to run the Symphonia Mapper.\n"
                                           + "Please contact Acme Sales (sales@acme.example).\n"
                                           + "Detail: An unknown error occurred when trying to load the mapper.properties license file: "
                                           + e.getMessage(), e );
        }
    }

    /**
     * Retrieves the run state.
     */
    private MessageState getState(
        )
    {
        // Every per-run value, including the error queue, goes through this one holder;
        // cleanupThread sets it to null.
        return m_oThreadState.current();
    }

    /**
     * If stopping this method throws an exception to abort processing.
     */
    private void checkNotStopped(
        )
    {
        // stopping is volatile, so this check sees the write from stopAllMappings without locking;
        // the RimuError 2053 thrown here is caught by the calling public method's RimuError
        // handler, which records it and returns failure.
        if ( stopping )
            throw new RimuError( 2053, "Mapping Stopped", 2 );
    }

    /**
     * Get the thread misc settings of the loaded definition.
     */
    public final boolean getThreadMiscSettings(
        int[] p_aiSettings
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        // The array is an out-parameter; only element 0 is written, so it needs a length of at
        // least 1. getMiscSettings below follows the same rule.
        p_aiSettings[0] = m_PcfFile.getFlags();
        return true;
    }

    /**
     * Set the thread misc settings of the loaded definition.
     */
    public final boolean setThreadMiscSettings(
        int p_iSettings
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        m_PcfFile.setFlags( p_iSettings );
        return true;
    }

    /**
     * Get the misc settings of the loaded definition.
     */
    public final boolean getMiscSettings(
        int[] p_aiSettings
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        p_aiSettings[0] = m_PcfFile.getOptions();
        return true;
    }

    /**
     * Set the misc settings of the loaded definition.
     */
    public final boolean setMiscSettings(
        int p_iSettings
        )
    {
        if ( null == m_PcfFile ) {
            getErrors().add( new Error( "A mapper definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        m_PcfFile.setOptions( p_iSettings );
        return true;
    }

    /**
     * Set a named mapper or EDI option.
     */
    public boolean setOption(
        String  p_sName,
        VARIANT p_vValue
        )
    {
        if ( m_PcfFile == null ) {
            getErrors().addLast( new Error( "A Mapper Definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        // The two mapper options are matched by fixed names and need a boolean VARIANT (m_vType
        // 4), otherwise error 1013 is queued.
        if ( "http://www.symphonia3.com/mapper/stopOnError".equals( p_sName ) ) {
            if ( p_vValue.m_vType != 4 ) {
                getErrors().addLast( new Error( "Incorrect variant type for the option being set, expecting boolean", "", 0, 2, 1013 ) );
                return false;
            }
            setStopOnError( p_vValue.m_blValue );
        } else if ( "http://www.symphonia3.com/mapper/callSubmapsWithNullParameters".equals( p_sName ) ) {
            if ( p_vValue.m_vType != 4 ) {
                getErrors().addLast( new Error( "Incorrect variant type for the option being set, expecting boolean", "", 0, 2, 1013 ) );
                return false;
            }
            // Toggles bit 0 of the options and leaves the other bits alone: options 6 become 7
            // when enabling, and 7 become 6 when disabling.
            if ( p_vValue.m_blValue )
                m_PcfFile.setOptions( m_PcfFile.getOptions() | 1 );
            else
                m_PcfFile.setOptions( m_PcfFile.getOptions() & ~1 );
        } else {
            int l_iRecognised = 0;
            // Names under EDI_OPTION_PREFIX go to each factory whose side is EDI (type 0), input
            // first then output; the flag is set before each call and cleared on
            // BadParameterException, so when both sides are EDI the target's outcome decides
            // whether 1014 is reported.
            if ( p_sName.startsWith( EDI_OPTION_PREFIX ) ) {
                if ( m_eInputPcfType == 0 ) {
                    try {
                        l_iRecognised = 1;
                        ( (MessageFactory) m_PcfSource ).setOption( p_sName, toOptionValue( p_vValue ) );
                    } catch ( BadParameterException e ) {
                        l_iRecognised = 0;
                    }
                }
                if ( m_eOutputPcfType == 0 ) {
                    try {
                        l_iRecognised = 1;
                        ( (MessageFactory) m_PcfTarget ).setOption( p_sName, toOptionValue( p_vValue ) );
                    } catch ( BadParameterException e ) {
                        l_iRecognised = 0;
                    }
                }
            }
            // A name outside both mapper options and the EDI prefix, or an EDI name with no EDI
            // side, is reported as 1014 with severity 1.
            if ( l_iRecognised == 0 ) {
                getErrors().addLast( new Error( "The given option name was unrecognised", p_sName, 0, 1, 1014 ) );
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a variant into the object form used for EDI options.
     */
    private Object toOptionValue(
        VARIANT p_vValue
        )
    {
        // Reverse of fromOptionValue for VARIANT codes 1 String, 2 Integer, 3 Double, 4 Boolean
        // and 5 byte array; any other code gives null.
        switch ( p_vValue.m_vType ) {
            case 1:
                return p_vValue.m_sValue;
            case 2:
                return new Integer( p_vValue.m_iValue );
            case 3:
                return new Double( p_vValue.m_dValue );
            case 4:
                return p_vValue.m_blValue ? Boolean.TRUE : Boolean.FALSE;
            case 5:
                return p_vValue.m_binValue;
            default:
                return null;
        }
    }

    /**
     * Stores an EDI option value in the given variant.
     */
    private void fromOptionValue(
        Object  p_oValue,
        VARIANT p_vValue
        )
    {
        // Null becomes code 0 and an unmatched class -1; the other classes get the same codes
        // toOptionValue reads.
        if ( null == p_oValue ) {
            p_vValue.m_vType = 0;
        } else if ( p_oValue instanceof byte[] ) {
            p_vValue.m_vType = 5;
            p_vValue.m_binValue = (byte[]) p_oValue;
        } else if ( p_oValue instanceof Boolean ) {
            p_vValue.m_vType = 4;
            p_vValue.m_blValue = ( (Boolean) p_oValue ).booleanValue();
        } else if ( p_oValue instanceof Double ) {
            p_vValue.m_vType = 3;
            p_vValue.m_dValue = ( (Double) p_oValue ).doubleValue();
        } else if ( p_oValue instanceof Integer ) {
            p_vValue.m_vType = 2;
            p_vValue.m_iValue = ( (Integer) p_oValue ).intValue();
        } else if ( p_oValue instanceof String ) {
            p_vValue.m_vType = 1;
            p_vValue.m_sValue = (String) p_oValue;
        } else {
            p_vValue.m_vType = -1;
        }
    }

    /**
     * Get a named mapper or EDI option.
     */
    public boolean getOption(
        String  p_sName,
        VARIANT p_vValue
        )
    {
        if ( m_PcfFile == null ) {
            getErrors().addLast( new Error( "A Mapper Definition file has not been loaded", "", 0, 2, 1012 ) );
            return false;
        }
        if ( "http://www.symphonia3.com/mapper/stopOnError".equals( p_sName ) ) {
            p_vValue.m_vType = 4;
            p_vValue.m_blValue = getStopOnError();
        } else if ( "http://www.symphonia3.com/mapper/callSubmapsWithNullParameters".equals( p_sName ) ) {
            p_vValue.m_vType = 4;
            // Bit 0 of the options is reported as the boolean value.
            p_vValue.m_blValue = ( m_PcfFile.getOptions() & 1 ) == 1;
        } else {
            int l_iRecognised = 0;
            // Unlike setOption, a value is read from the source factory when that side is EDI, and
            // from the target only when the source is not EDI.
            if ( p_sName.startsWith( EDI_OPTION_PREFIX ) ) {
                if ( m_eInputPcfType == 0 ) {
                    try {
                        fromOptionValue( ( (MessageFactory) m_PcfSource ).getOption( p_sName ), p_vValue );
                        l_iRecognised = 1;
                    } catch ( BadParameterException e ) {
                        l_iRecognised = 0;
                    }
                } else if ( m_eOutputPcfType == 0 ) {
                    try {
                        fromOptionValue( ( (MessageFactory) m_PcfTarget ).getOption( p_sName ), p_vValue );
                        l_iRecognised = 1;
                    } catch ( BadParameterException e ) {
                        l_iRecognised = 0;
                    }
                }
            }
            if ( l_iRecognised == 0 ) {
                getErrors().addLast( new Error( "The given option name was unrecognised", p_sName, 0, 1, 1014 ) );
                return false;
            }
        }
        return true;
    }

    // --- Constants ---
    private static final int    ENCODING_UTF16_CODE  = 3;
    private static final int    LICENSE_PRODUCT_CODE = 7;
    /**
     * Target name of the XML declaration processing instruction, used both to probe encoding names
     * and to find the declaration in a parsed document.
     */
    private static final String XML_TARGET           = "xml";
    private static final String ENCODING_ATTRIBUTE   = "encoding";
    private static final String ASCII_ENCODING       = "ascii";
    private static final String LATIN1_ENCODING      = "ISO-8859-1";
    private static final String UTF8_ENCODING        = "utf-8";
    private static final String UCS2_ENCODING        = "ucs-2";
    private static final String UTF16_ENCODING       = "utf-16";

    // EDI-specific option namespace constant.
    private static final String EDI_OPTION_PREFIX = "http://www.symphonia3.com/edi/";
    private static final String BOOLEAN_TYPE_NAME = "boolean";

    // --- Thread state ---
    private ParseStateHolder m_oThreadState = new ParseStateHolder( this );

    // --- Member variables ---
    private CountingGate        m_oStateLock = new CountingGate();
    /**
     * Null until a load completes; every 1012 check in this class tests this field.
     */
    private PcfFile           m_PcfFile = null;
    /**
     * 0 for EDI (MessageFactory) and 1 for XML (SchemaReader), as the switches in this class use
     * them; -1 while a load is in progress or after one fails early.
     */
    private int                 m_eInputPcfType;
    private int                 m_eOutputPcfType;
    /**
     * Typed as Object and cast according to the matching type code.
     */
    private Object              m_PcfSource;
    private Object              m_PcfTarget;
    private boolean             m_bStopOnError = true;
    private String              m_namespaces = "";
    /**
     * 0 takes the encoding from the source document; getOutputEncodingScheme lists the other
     * codes.
     */
    private int                 m_eOutputEncodingScheme     = 0;
    private String              m_sOutputEncodingSchemeName = "";
    private boolean             m_bOutputBOM                = true;
    /**
     * The default puts no bound on how many input bytes are scanned.
     */
    private int                 m_eInputEncodingScanLength  = Integer.MAX_VALUE;
    private volatile boolean    stopping = false;    // flag to denote that the implementation has dynamically
    // been forced to stop

    // --- Entry Point Methods ---

    /**
     * Load the embedded PCF files from the given stream.
     */
    static boolean loadDefinitionOn(
        MapperImpl           p_oMapper,
        InputStream          p_oStream,
        DBConnectionCallback p_oCallback
        )
    {
        // Static entry that forwards its arguments to the private loadDefinitionInternal on the
        // given mapper.
        return p_oMapper.loadDefinitionInternal( p_oStream, p_oCallback );
    }

    // --- Helper Methods ---
    static Class LOCK_CLASS = null;

    // loads the named class, reporting a missing class as an error
    static Class loadClass(
        String p_sName
        )
    {
        try {
            // A missing class is turned into NoClassDefFoundError, an unchecked error, so callers
            // need no checked exception handler.
            return Class.forName( p_sName );
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
} // class
