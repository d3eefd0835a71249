package com.aldazo.mapper;

import java.io.InputStream;
import java.util.LinkedList;

public interface IEncoreMapper
{
    //
    //  ... string constants ...
    //
    /** 
     * Option to run mapping even if errors are detected.
     */
	String sOptStopOnError = "http://www.symphonia3.com/mapper/stopOnError";

    /** 
     * Option to call sub-maps with NULL parameters in their signatures set to whatever their signatures define those parameters to be.
     */
	String sOptCallSubMapsWithNullParas = "http://www.symphonia3.com/mapper/callSubmapsWithNullParameters";

	//
	//  ... Properties ...
	//
	/** 
	 * Set the maximum recursion (call) depth
     *  */
	void  setMaxRecursionDepth(int numFrames);

	int getMaxRecursionDepth ();

	/**
	 * Sets the XML namespaces to be used for the target document.
	 */
	void setTargetXMLNamespaces (String namespaces);

    /** 
     * Get details about the map loaded, if any (type, PCF details and other).
     *  */
	String  getMappingDetails();

    /** 
     * For the current instance, gets whether or not mapping will stop at errors. e.g. XSL:Message sending a Fatal Message will have this property's value dictate whether or not map continues after such an event occurs.
     *  */
	boolean getStopOnError ();

    /** 
     * For the current instance set whether or not mapping will stop at errors. e.g. XSL:Message sending a Fatal Message will have this property's value dictate whether or not map continues after such an event occurs.
     *  */
	void setStopOnError (boolean value);

    /** 
     * Returns the Encore error object list, valid after load, validate, execute and transform methods.
     */
	LinkedList getErrors ();

    /** 
     * Gets the target type of the map (see EType.ET_)
     */
	int getTargetType();

    /** 
     * Gets the input source type of the map (see EType.ET_)
     */
	int getSourceType();

    /** 
     * Gets the output Encoding Scheme used.
     */
	String getOutputEncodingSchemeName();

    /** 
     * Gets the output Encoding Scheme used.
     */
	int getOutputEncodingScheme ();

    /** 
     * Gets whether to output (Unicode BOM).
     */
	boolean isOutputBOM ();

    /** 
     * Gets the output encoding (Unicode?)
     */
	Mapper.Encoding getOutputEncoding ();

    /** 
     * Sets the output encoding. note Encoding.OE_SYMPHONIA not supported for desired output.
     */
	boolean setOutputEncoding (Mapper.Encoding en);

    /** 
     * Sets the specified type to be used for encoding (X12 or EDIFACT, note include output header) overrides defined output scheme. Defaults to PCF defined scheme if not used.
     */
	boolean setOutputEncodingScheme (int sType, String sVersion, boolean bIncludeOutputHeader);

    /** 
     * Sets the specified type to be used for encoding (X12 or EDIFACT, include output header) overrides defined output scheme. Defaults to PCF defined scheme if not used.
     */
	boolean setOutputEncodingScheme (int sType, String sVersion);

    /** 
     * Gets the number of bytes to be scanned for the Encoding Scheme header.
     * Note must be set prior to calling loadPCF or validate methods to take effect.
     */
	int getInputEncodingScanLength ();

    /** 
     * Sets the number of bytes to be scanned for the Encoding Scheme header.
     * Note must be set prior to calling loadPCF or validate methods to take effect.
     */
	void setInputEncodingScanLength (int length);

    /** 
     * Gets if/what system/public identifiers pre-exist in the input document for validation purposes
     * (for the PCF DTD, only)
     */
	int getXMLDocType (StringBuffer sPublicID, StringBuffer sSystemID);

	boolean setXMLDocType (int DoctypeOptions, String sPublicID, String sSystemID);

    /** 
     * Returns the (final) value from the given variable as an Encore Variant. (Available after a mapping call)
     */
	VARIANT getGlobalVarFinalValue (String globalVariableName);

    /** 
     * Returns the list of global variables. (Available after a mapping call - note that desired sets may not have occurred if your map has runtime errors).
     */
	IVariableList getGlobalVariables ();

    /**
     * Sets the initial value to be used by the given global variable - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, VARIANT value);
    /**
     * Sets the initial value to be used by the given global variable as a string for an Encore primitive - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, String value);
    /**
     * Sets the initial value to be used by the given global variable as an integer for an Encore primitive - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, int value);
    /**
     * Sets the initial value to be used by the given global variable as a dobule for an Encore primitive - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, double value);
    /**
     * Sets the initial value to be used by the given global variable as a boolean for an Encore primitive - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, boolean value);
    /**
     * Sets the initialvalue to be used by the given global variable as a byte array for an Encore primitive - note may be 
     * over-ridden by user defined global variables file.
     */
	boolean setGlobalVarInitialValue (String name, byte[] value);

	void resetGlobalVarInitialValue();

	void resetLinks();
    /**
     * Cleans up a mapping thread that won't finish.
     */
	void cleanupThread();

    /**
     * Stops any mapping that is running.
     */

	void stopAllMappings ();

	/** Maps all the files in the specified input folder to the specified output folder
	 * @param	sourceDirectory	The folder all the input documents exist in.
	 * @param	destinationDir	The folder all the output documents should be stored in.
	 * @param	sourceFilter	Filter for input files (symphonia only). e.g. "*.err", "*.xml" etc
	 * @param	destinationFilter	Filter for output files (symphonia only). e.g. "*.doc", "*.xls" etc
	 */
	boolean mapDirectories (final String sourceDirectory, final String destinationDir, final String sourceFilter, final String destinationFilter);

	/** Maps the specified file according to the current PCF and settings.
	 *  Filenames (may be relative to output dir set from java, if any). 
	 */
	boolean mapFiles (final String sourceFileName, final String destinationFileName);

	/** Maps the specified document according to the current PCF and settings.
	 *  @param	strInput	The document to be mapped (XML, Symphonia Standard)
	 *  @return	The output document
	 * @constraint The same mapper instance cannot be run in separate threads at the same time.
	 */
	String map (final String strInput);

    /** 
     * (Sets the current input to be the specified document)
     * @param input    A byte array of UTF8 data.
     */
	boolean setInput (byte[] input);
    /** 
     * (Sets the current input to be the specified document)
     * @param strInput    The input document.
     */
	boolean setInput (final String strInput);

    /** 
     * Executes the mapping (input defined using SetInput methods)
     */
	boolean doMapping();

    /** 
     * Gets the output of the transformation as a UTF-8 string (valid if xml).
     * Will either be a single or list of maps, depending on the input (e.g. transforms to produce an array, etc)
     *
     * @see        #doMapping()
     */
	String getOutput ();

    /** 
     * Gets the output of the transformation - valid if XML or EDI.
     * @return A byte array containing UTF8 data.
     * Will either be a single or list of maps, depending on the input (e.g. transforms to produce an array, etc)
     *
     * @see        #doMapping()
     */
	byte[] getBytesOutput ();

    /** 
     * Adds another document to the current input to be the specified document - input
     * documents are added to the end of the existing list for processing as if they
     * are separate maps.
     * @param input    A byte array of UTF8 data.
     */
	boolean addInput (byte[] input);
    /** 
     * Adds another document to the current input to be the specified document - input
     * documents are added to the end of the existing list for processing as if they
     * are separate maps.
     * @param input    The input document.
     */
	boolean addInput (String input);

    /** 
     * Executes the mapping (input defined using sequential AddInput methods)
     *  Checks first document to determine source type, all other documents must then be of the same type.
     *  Target output documents are separated by a URN identifying the input document being mapped.
     */
	boolean doAdditiveMapping();

	/**
	 * Loads the given definition file for use.
	 */
	boolean loadDefinition(final String sConnectionString);

	boolean loadDefinition (final String definitionFile, final DBConnectionCallback cb);

	boolean loadDefinition (final InputStream in);

	boolean loadDefinition (final InputStream in, final DBConnectionCallback cb);

	boolean getThreadMiscSettings (int[] options);

	boolean setThreadMiscSettings (int options);

	boolean getMiscSettings (int option[]);

	boolean setMiscSettings (int option);

    
	//
	// ... Set an option for the current instance of the mapper ...
	//
	/**
	 * Set an option for the current instance of the mapper, maps to set option xml parameters.
	 * 
     * @param name    The option name.
     * @param val    The value to set the option to
     *	CEFS_XmlSourceDoc etc eOption_SrcReleaseLinksOnUnload, bool
     *	CEFS_XmlFile etc eOption_SrcFileNameSupported, bool
	 */
	boolean setOption (String name, VARIANT val);
	
	//
	// ... Get an option for the current instance ...
	//
	boolean getOption (String name, VARIANT val);

}
