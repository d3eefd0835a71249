package com.aldazo.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public final class Mapper
{
    // VARIABLES -------------------------------------------------
    // mapper implementation that all calls are delegated to
    private IEncoreMapper 			m_mapper;
    
    // class loader used to load the mapper implementation classes;
    // it is set as the thread context class loader while the implementation runs
    static MapperClassLoader s_classLoader;

    // character sets
    public static final int CS_Invalid = -1;
    public static final int CS_SameAsInput = 0;
    public static final int CS_Ascii = 1;
    public static final int CS_Utf8 = 2;
    public static final int CS_Ucs2 = 3;
    public static final int CS_Other = 4;

    // XML document types
    public static final int DT_FIRST = -1;
    public static final int DT_None = -1;
    public static final int DT_Public = 0;
    public static final int DT_System = 1;
    public static final int DT_Xmlns = 2;
    public static final int DT_LAST = 2;

    // miscellaneous settings flags
    public static final int MS_NONE = 0;
    public static final int MS_CallSubmapsWithNullParameters = 1;

    // option names for getOption() / setOption()
    public static final String sOptStopOnError = "http://www.symphonia3.com/mapper/stopOnError";
    public static final String sOptCallSubMapsWithNullParas = "http://www.symphonia3.com/mapper/callSubmapsWithNullParameters";

    // METHODS ---------------------------------------------------

    // get the accuracy of representation of double data type by the mapper
    public static double	GetDoubleAccuracy()							{ return s_dAccuracy; }
    
    // set the accuracy of representation of double data type by the mapper
    public static void	SetDoubleAccuracy(double dAccuracy) {s_dAccuracy = dAccuracy;}
    
    // set the list of XMLNS prefixes to use in case the input and output XML are 
    // in different XMLNS.
    public final void		SetTargetXMLNamespaces(String sXMLNS)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.setTargetXMLNamespaces(sXMLNS);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Get the max recursion depth during mapping.
    public final int		GetMaxRecursionDepth()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getMaxRecursionDepth();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    	
    }

    // Set the max recursion depth during mapping.
    public final void		SetMaxRecursionDepth(int nMaxDepth)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.setMaxRecursionDepth(nMaxDepth);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }
    
    // Get information from a mapping process that finished with errors
    public final String	GetMappingDetails()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getMappingDetails();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Check whether the mapper is to continue executing the map when an error is encountered.
    public final boolean		GetStopOnError()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getStopOnError();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}

    }

    // Set the mapper to stop the map execution if an error is encountered or not.
    public final void SetStopOnError(boolean bStopOnError)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.setStopOnError(bStopOnError);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}

    }

    // get the list of all errors occured during last mapping process.
    public final LinkedList		GetErrors()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getErrors();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}

    }

    // get the type of the output documents for this map.
    public final int		GetTargetType()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getTargetType();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get the type of the input documents for this map.
    public final int		GetSourceType()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getSourceType();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get the name of the output encoding scheme
    public final String GetOutputEncodingSchemeName()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getOutputEncodingSchemeName();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get the encoding for output documents
    public final int	GetOutputEncodingScheme()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getOutputEncodingScheme();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // check whether a byte order mark is written to the output
    public final boolean IsOutputBOM()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.isOutputBOM();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get Output encoding
    public final Encoding GetOutputEncoding()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getOutputEncoding();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // set Output encoding according to the given Encoding
    public final boolean SetOutputEncoding(Encoding rEnc)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setOutputEncoding(rEnc);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Set the encoding to use for output documents.
    public final boolean SetOutputEncodingScheme(int	eEncodingScheme,
                                                 String	sEncodingScheme,
                                                 boolean	 ouputBOM )
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setOutputEncodingScheme(eEncodingScheme, sEncodingScheme, ouputBOM);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}

    }

    // Set the encoding to use for output documents.
    public final boolean SetOutputEncodingScheme(	int	 eEncodingScheme, 
                                                    String sEncodingScheme )
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setOutputEncodingScheme(eEncodingScheme, sEncodingScheme);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Get the number of characters of an unknown encoding to be scanned to determine
    //	the input encoding scheme.
    public final int GetInputEncodingScanLength()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getInputEncodingScanLength();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Store the number of characters of an unknown encoding to be scanned to determine
    //	the input encoding scheme.
    public final void SetInputEncodingScanLength(int nScanLength)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.setInputEncodingScanLength(nScanLength);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get the XML document type and its public and system identifiers
    public final int GetXMLDocType(StringBuffer sPublic, StringBuffer sSystem)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
        return m_mapper.getXMLDocType(sPublic, sSystem);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}

    }

    // set the XML document type and its public and system identifiers
    public final boolean SetXMLDocType(int eType, String sPublic, String sSystem)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setXMLDocType(eType, sPublic, sSystem);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get a copy of the global variable from the last mapping process.
    public final VARIANT GetGlobalVarFinalValue(String strVarName)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getGlobalVarFinalValue(strVarName);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // get the global variables from the last mapping process.
    public final IVariableList GetGlobalVariables()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.getGlobalVariables();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, VARIANT vNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, vNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, String strNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, strNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, int nNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, nNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, double dNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, dNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, boolean bNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, bNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // sets the initial value of the global variable 
    public final boolean SetGlobalVarInitialValue(String strName, byte[] sbtNewValue)
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		return m_mapper.setGlobalVarInitialValue(strName, sbtNewValue);
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // resets the variables initial values to make them unset
    public final void ResetGlobalVarInitialValue()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.resetGlobalVarInitialValue();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // resets the links of the loaded mappings
    public final void ResetLinks()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.resetLinks();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // release thread-specific data
    public final void CleanupThread()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.cleanupThread();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // stops all threads that execute mappings
    public final void StopAllMappings()
    {
    	ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	Thread.currentThread().setContextClassLoader(s_classLoader);
    	try
    	{
    		m_mapper.stopAllMappings();
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }

    // Maps files from a certain directory to files from another directory using source mask
    // to select files and a target mask to determine the resulting files
    public final boolean MapDirectories(String sSource,
                                        String sTarget, 
                                    	String sSrcFileMask,
                                    	String sTgtFileFormat )
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.mapDirectories(sSource, sTarget, sSrcFileMask, sTgtFileFormat);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Maps a file to another file using filenames
    public final boolean MapFiles(String strSourceName, String strTargetName)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.mapFiles(strSourceName, strTargetName);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Maps a document from a string.
    public final String Map(String strInput)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.map(strInput);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Set the input to a byte array, initialize all necessary mapping parameters.
    public final boolean SetInput(byte[] sbInput)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.setInput(sbInput);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Set the input, initialize all necessary mapping parameters.
    public final boolean SetInput(String strInput)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.setInput(strInput);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Map the input that was set by a call to SetInput().
    public final boolean DoMapping()
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.doMapping();
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // get the output of the last mapping as a string.
    public final String GetOutput()
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.getOutput();
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // get output in the form of byte array.
    public final byte[] GetBytesOutput()
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.getBytesOutput();
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Add more input to the mapper.
    public final boolean AddInput(byte[] sbInput)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.addInput(sbInput);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Add more input to the mapper.
    public final boolean AddInput(String strInput)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.addInput(strInput);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Map the input that was set by a call to AddInput()
    public final boolean DoAdditiveMapping()
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.doAdditiveMapping();
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Loads a map definition.
    public final boolean LoadDefinition(String strMapName)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.loadDefinition(strMapName);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Loads a map definition.
    public final boolean LoadDefinition(String strMapName, DBConnectionCallback CallbackObj)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.loadDefinition(strMapName, CallbackObj);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Loads a map definition.
    public final boolean LoadDefinition(InputStream definitionStream)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.loadDefinition(definitionStream);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Loads a map definition.
    public final boolean LoadDefinition(	InputStream definitionStream, 
    		                                DBConnectionCallback CallbackObj)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.loadDefinition(definitionStream, CallbackObj);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Get the miscellaneous settings on a per-thread basis
    public final boolean getThreadMiscSettings(int[] nOutMiscSettings)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.getThreadMiscSettings(nOutMiscSettings);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Set the miscellaneous settings on a per-thread basis
    public final boolean setThreadMiscSettings(int nMiscSettings)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.setThreadMiscSettings(nMiscSettings);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Get the miscellaneous settings
    public final boolean getMiscSettings(int[] nOutMiscSettings)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.getMiscSettings(nOutMiscSettings);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Set the miscellaneous settings
    public final boolean setMiscSettings(int nMiscSettings)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.setMiscSettings(nMiscSettings);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Get a mapper option for the mapper.
    public boolean getOption(String strOption, VARIANT vValue)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.getOption(strOption, vValue);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Set a mapper option for the mapper.
    public boolean setOption(String strOption, VARIANT vValue)
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(s_classLoader);
	    try
	    {
		    return m_mapper.setOption(strOption, vValue);
	    }
	    finally
	    {
		    Thread.currentThread().setContextClassLoader(originalClassLoader);
	    }
    }

    // Create the Mapper object and create the IMapper instance
    public Mapper()
    {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(s_classLoader);
			try
			{
				m_mapper = (IEncoreMapper)s_classLoader.loadClass("com.aldazo.mapper.MapperImpl").newInstance();
			}
			catch (java.lang.ClassCastException e){throw new MapperInternalError("ClassCastException caught in Mapper.Mapper()", e);}
			catch (java.lang.ClassNotFoundException e){throw new MapperInternalError("ClassNotFoundException caught in Mapper.Mapper()", e);}
			catch (java.lang.InstantiationException e){throw new MapperInternalError("InstantiationException caught in Mapper.Mapper()", e);}
			catch (java.lang.IllegalAccessException e){throw new MapperInternalError("IllegalAccessException caught in Mapper.Mapper()", e);}
	    finally
			{
				Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
    }

    // PRIVATE VARIABLES -----------------------------------------
    private static double		s_dAccuracy = 0.00000001;

    static 
    {
    	try
			{
				s_classLoader = new MapperClassLoader(Class.forName("com.aldazo.mapper.Mapper").getClassLoader());
			}
			catch (IOException e)
			{
				throw new MapperInternalError("IOException caught when initialising the mapper", e);
			}
			catch (java.lang.ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}		 
    }
    
	public static class Encoding
	{
		public	int		m_eRequestedEncoding = 0;
		public	String	m_sEncodingName = null;
		public	boolean 		m_bOutputBOM= true;

		public Encoding(int	  nEncoding,
					    String	  sEncodingScheme,
											  boolean bOutputBOM)
		{
			m_eRequestedEncoding	= nEncoding;
			m_sEncodingName			= sEncodingScheme;
			m_bOutputBOM			= bOutputBOM;
		}
	}
}
