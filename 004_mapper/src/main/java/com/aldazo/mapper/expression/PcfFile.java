package com.aldazo.mapper.expression;

import com.aldazo.mapper.DBConnectionCallback;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class is the holder of the parsed PCF file.
 * <p>
 * The run-time context contains: a) Main body of the PCF file, b) Global variable 
 * declarations, c) Callback manager 
 */
public final class PcfFile
{
/**
 * Represent unknown PCF SCHEMA value types
 */
public final static int VALUE_UNDEFINED = -1;

/**
 * Represent primitive value types
 */
public final static int VALUE_SCALAR = 0;

/**
 * Represent value types which are a referent type
 */
public final static int VALUE_REFERENCE = 1;

/**
 * Represent value types which are an array type
 */
public final static int VALUE_ARRAY = 2;

public final static int OPTION_NONE = -1;

public final static int OPTION_BASIC = 0;

public final static int OPTION_FULL = 1;

/**
 * Represent extended options
 */
public final static int OPTION_EXTENDED = 2;

/**
 * Idle map execution state
 */
public final static int STATE_IDLE = 0;

/**
 * Active map execution state
 */
public final static int STATE_ACTIVE = 1;

/**
 * Name used for the input PCF
 */
public final static String INPUT_PCF_NAME = "InputPCF";

/**
 * Name used for the output PCF
 */
public final static String OUTPUT_PCF_NAME = "OutputPCF";

/**
 * Define a variable index
 */
final static int NO_INDEX = -1;

/**
 * Default buffer size for read/write bytes from a stream
 */
final static int DEFAULT_BUFFER_SIZE = 1024;

/**
 * Names of the mapper source and target types
 */
final static String[] SOURCE_NAMES = {"Symphonia 3","XML","Database","BasicSProc"};

/**
 * The evaluator for the current thread/state.
 */
private EvaluatorLocal contextHolder = null;

/**
 * Whether processing has been stopped.
 */
private volatile boolean stopped = false;

/**
 * Get the current version of the pcf file
 */
private int fileVersion = 0;

/**
 * The map's source type
 */
private int sourceType = NO_INDEX;

/**
 * The map's target type
 */
private int targetType = NO_INDEX;

/**
 * Default buffer size for read/write bytes from a stream
 */
private static int bufferSize = 1024;

/**
 * Saved header result code
 */
private int resultCode;

/**
 * Saved header label
 */
private String label;

/**
 * Saved header detail
 */
private String detail;

/**
 * Hold the properties of the map
 */
private HashMap properties;

/**
 * Stream for reading from input
 */
private PcfDataInput reader;

/**
 * Where to save the streams
 */
private HashMap entries;

/**
 * Holds the main body of PCF File
 */
private ProcedureStatement mainProcedure;

/**
 * Holds the declarations in a PCF File
 */
private EntryTable rootProcedures;

/**
 * Holds the global variables
 */
private ParameterList rootState;

/**
 * A reference to the callback connection manager
 */
private ConnectionPool callbackManager;

/**
 * Holds the types
 */
private TypeRegistry dataTypes;

/**
 * Holds the runtime options, which can be set by External applications
 */
private int options;

/**
 * Construct an instance.  The execution context is empty
 */
public PcfFile(DBConnectionCallback dbCallback)
{
	super();
	
	this.callbackManager = new ConnectionPool(dbCallback);
	this.contextHolder = new EvaluatorLocal(this,this);
	this.options = OPTION_BASIC;
}

/**
 * Get the PCF file read buffer size
 */
public static synchronized int  getBufferSize()
{
	return bufferSize;
}

/**
 * Set the PCF file read buffer size
 */
public static synchronized void setBufferSize(int size)
{
	bufferSize = size;
}

/**
 * Return the map's source type
 */
public final int getSourceType()
{
	return this.sourceType;
}

/**
 * Return the map's target type
 */
public final int getTargetType()
{
	return this.targetType;
}

/**
 * Return the name of map's source type which is defined in PcfFile
 */
public final String getSourceName(int index)
{
	return SOURCE_NAMES[index];
}

/**
 * Return last time obtained Pcf header information
 * 
 * @param labelRef	label
 * @param detailRef	detail
 * @return int	resultCode
 */
public final synchronized int getHeaderInfo(
	StringBuffer labelRef,
	StringBuffer detailRef)
{
	if (labelRef != null)
	{
		labelRef.replace(0,labelRef.length(),this.label);
	}

	if (detailRef != null)
	{
		detailRef.replace(0,detailRef.length(),this.detail);
	}
	
	return this.resultCode;
}

/**
 * Return the properties list
 */
public final synchronized String dumpProperties()
{
	StringBuffer out = new StringBuffer();
	Iterator itKey = this.properties.keySet().iterator();
	Iterator itValue = this.properties.values().iterator();
	
	while (itKey.hasNext())
	{
		out.append((String)itKey.next());
		out.append(" . ");
		out.append((String)itValue.next());
		out.append("\n");
	}
	
	return out.toString();
}

/**
 * Return the value of specified property.
 * 
 * @param key ---- key, which is defined in PcfFile
 * @return String ---- value of key
 */
public final synchronized String getProperty(String key)
{
	return (String)this.properties.get(key);
}

/**
 * Return the root state table container
 * 
 * @return ParameterList ---- rootstate of parameter list
 */
private final ParameterList getRootStateValue()
{
	return this.rootState;
}

/**
 * Collect the names of the entries in rootProcedures into the names Vector.
 **/
final boolean loadRootProcedures(Vector names)
{
	return this.rootProcedures.collectNames(names);
}

/**
 * Return the manager of call back connections.
 */
final ConnectionPool getCallbackManager()
{
	return this.callbackManager;
}

/**
 * Set header information.
 */
public final synchronized void setHeaderInfo(
	int res,String lab,String det)
{
	this.resultCode = res;
	this.label = lab;
	this.detail = det;
}

/**
 * Get the execution state for the current thread, creating it if needed.
 */
final ExecutionState getCurrentState()
{
	Object res = this.contextHolder.get();
	if (null == res)
	{
		res = this.contextHolder.refresh();
	}
	return (ExecutionState)res;
}

/**
 * Clear the evaluator for the current thread, so others can use it.
 */
public final void clearCurrentState()
{
	this.contextHolder.set(null);
}

/**
 * Set stopped.
 */
public final synchronized void setStopped(boolean stopped)
{
	this.stopped = stopped;
}

/**
 * return the internal stopped
 * 
 * @return boolean ---- internal stopped
 */
public final boolean isStopped()
{
	return this.stopped;
}

/**
 * get state variable context
 */
public final ParameterList getStateVariables()
{
	return this.getCurrentState().state;
}

/**
 * return the runtime error log of the current state
 */
public final ErrorLog getRuntime()
{
	return this.getCurrentState().valueStore;
}

/**
 * Load a PcfFile from a stream.  Returns true if load successful, false otherwise.
 */
public final synchronized boolean load(InputStream source)
{
	// sanity check
	if (source == null)
	{
		return false;
	}

	// start with a fresh per-thread state holder
	this.contextHolder = new EvaluatorLocal(this,this);
	this.rootState = null;
	try{
		// create a reader for the file
		this.reader = new PcfDataInput(source);
	}
	catch(IOException e)
	{
		return false;
	}

	try
	{
		// read standard part of header
		if (!this.reader.isValidHeader())
		{
			return false;
		}
		this.fileVersion = this.reader.getVersion();
		this.sourceType = this.reader.readCount();
		this.targetType = this.reader.readCount();
		// if available read key/value pairs from the properties
		if (this.fileVersion >= 0x10001)
		{
			int propsCount = this.reader.readShort();
			this.properties = new HashMap(Math.max(propsCount,0));
			for (int i = 0; i < propsCount; i++)
			{
				String key = this.reader.readString();
				String value = this.reader.readString();
				this.properties.put(key,value);
			}
		}
		else
		{
			this.properties = new HashMap();
		}

		// if possible read previous load header results
		if (this.fileVersion >= 0x10003)
		{
			this.resultCode = this.reader.readCount();
			this.label = this.reader.readUnicodeString();
			this.detail = this.reader.readUnicodeString();
		}
		else
		{
			this.resultCode = -1;
			this.label = "";
			this.detail = "";
		}

		// read the table of stream ids
		int streamCount = this.reader.readShort();
		this.entries = new HashMap(Math.max(streamCount,0));
		TreeMap streamOffsets = new TreeMap();
		for (int i = 0; i < streamCount; i++)
		{
			String description = this.reader.readString();
			Integer offset = new Integer(this.reader.readInt());
			this.entries.put(description,offset);
			streamOffsets.put(offset,description);
		}
		
		// read the types table in later versions
		if (this.fileVersion >= 0x10007)
		{
			this.dataTypes = new TypeRegistry(false);
			if (!this.dataTypes.read(this.reader,this))
			{
				return false;
			}
		}
		else
		{ // for old versions, prepare a minimal types table
			this.dataTypes = new TypeRegistry(true);
		}

		// read the options saved in later versions
		if (this.fileVersion >= 0x10011)
		{
			this.options = this.reader.readCount();
		}
		else
		{
			this.options = OPTION_BASIC;
		}

		this.rootProcedures = null;
		this.mainProcedure = null;
		// read either the table of root procedures or a single root body
		if (this.reader.readBoolean())
		{
			// Get the root procedures, it will include a special "main" entry
			this.rootProcedures = new EntryTable();
			if(!this.rootProcedures.readFrom(this.reader,this))
			{
				return false;
			}
			this.mainProcedure = (ProcedureStatement)this.rootProcedures.getEntry("main");
			this.rootProcedures.resolveAll(this);
		}
		else
		{
			// otherwise read the root body statement
			this.rootProcedures = new EntryTable();
			this.mainProcedure = new ProcedureStatement();
			if (!this.mainProcedure.read(this.reader,this))
			{
				return false;
			}
		}
		// create the root state table
		this.rootState = this.rootProcedures.buildTable();

		// load the incremental scripts
		this.loadEntries(streamOffsets);
		this.callbackManager.closeConnections();

		Vector connectionNames = new Vector();

		// load a schema for each named root entry that has a stream
		if (this.loadRootProcedures(connectionNames))
		{
			for (int index = 0;index < connectionNames.size();index++)
			{
				String connectionName = (String)connectionNames.elementAt(index);
				ExternalSource source1 = this.getEntry(connectionName);
				if (source1 != null)
				{
					MapperSchema schema = new MapperSchema();
					if (schema.load(source1.stream))
					{
						this.callbackManager.addConnection(connectionName,schema);
					}
				}
			}
			
			return true;
		}
	}
	catch(IOException e)
	{
		return false;
	}

	return true;
}

/**
 * Load the table of object offsets.
 */
protected final void loadEntries(TreeMap streamOffsets)
	throws EOFException
{
	Iterator iterator = streamOffsets.values().iterator();
	while (iterator.hasNext())
	{
		String streamId = (String)iterator.next();
		// Allocate memory to hold the stream info & load in the data,
		// then add the stream to the stream table
		int offset = this.reader.readInt();
		byte[] buffer = this.readEntryBytes(offset);
		this.entries.put(streamId,
			new ExternalSource(new ByteArrayInputStream(buffer),offset,this.reader.getVersion()));
	}
}

/**
 * Read the given number of bytes from the reader in chunks.
 */
private byte[] readEntryBytes(int length)
	throws EOFException
{
	if (length < 0)
	{
		throw new EOFException();
	}
	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,DEFAULT_BUFFER_SIZE));
	byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
	int remaining = length;
	while (remaining > 0)
	{
		int count = Math.min(chunk.length,remaining);
		byte[] part = (count == chunk.length) ? chunk : new byte[count];
		this.reader.readFully(part);
		out.write(part,0,count);
		remaining -= count;
	}
	return out.toByteArray();
}

/**
 * Retrieve the stream corresponding to the given stream id.
 */
public final ExternalSource getEntry(String streamId)
{
	return (ExternalSource)this.entries.get(streamId);
}

/**
 * Process the given context and return an output context.  The
 * PCF file is treated stateless; it always starts with a brand-new, empty
 * execution context.
 */
public final void run(Context input,Context output)
{
	this.run(input,output,"");
}

/**
 * Process the given context and return an output context.  The
 * PCF file is treated stateless; it always starts with a brand-new, empty
 * execution context.
 */
public final void run(
	Context input,Context output,String mainProcedureId)
{
	this.getRuntime().reset();
	// if no procedure variation required then use internal main
	if (mainProcedureId.length() == 0)
	{
		if (this.mainProcedure != null)
		{
			this.mainProcedure.run(input,output,null);
		}
	}
	else
	{
		String mainName = new StringBuffer().append("main").append(mainProcedureId).toString().replace('-','~').replace('.','^');
		Declaration mapper = this.rootProcedures.getEntry(mainName);
		// check procedure is present
		if (mapper == null)
		{
			this.getRuntime().addError(
				new RimuError(2023,2,
					new StringBuffer().append("Could not find main procedure \"").append(mainName).append("\"").toString()));
			return;
		}
		// run the procedure
		if (mapper instanceof ProcedureStatement)
		{
			((ProcedureStatement)mapper).run(input,output,this.getStateVariables());
			this.callbackManager.commitOrRollback(true);
		}
		else
		{
			this.getRuntime().addError(
				new RimuError(2024,2,
					new StringBuffer().append("Main declaration \"").append(mainName).append("\" is not a procedure").toString()));
		}
	}
}

/**
 * Determine whether the pcf file has given property or not.
 */
public final synchronized boolean hasProperty(String key)
{
	Iterator IT = this.properties.keySet().iterator();
	while (IT.hasNext())
	{
		if (key.compareTo((String)IT.next()) == 0)
		{
			return true;
		}
	}
	
	return false;
}

/**
 * Close the open callback connections.
 */
public final void resetLog()
{
	this.callbackManager.closeConnections();
}

/**
 * Commit or roll back the callback connections.
 */
final void setLogEnabled(boolean enable)
{
	this.callbackManager.commitOrRollback(enable);
}

/**
 * Return the types repository
 **/
final TypeRegistry getDataTypes()
{
	return this.dataTypes;
}

/**
 * Return the current processing flags
 */
public final int getFlags()
{
	return this.getCurrentState().flags;
}

/**
 * Set the current processing flags
 */
public final void setFlags(int flags)
{
	this.getCurrentState().flags = flags;
}

/**
 * Get the processing options
 */
public final int getOptions()
{
	return this.options;
}

/**
 * Set the processing options
 */
public final synchronized void setOptions(int options)
{
	this.options = options;
	// update the evaluator to reflect the new options
	this.getCurrentState().flags = options;
}

/**
 * Determine whether the trace flag (bit 1) is set
 */
public final boolean isTraceEnabled()
{
	return (this.getCurrentState().flags & 1) != 0;
}

/**
 * Allow access to the method only by classes in the same package
 */
static ParameterList getRootState(PcfFile PcfFile)
{
	return PcfFile.getRootStateValue();
}
}
