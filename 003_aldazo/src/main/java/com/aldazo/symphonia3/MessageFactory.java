package com.aldazo.symphonia3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Class used to create EDI messages, as well as validate and encode/decode EDI documents
*/
public final class MessageFactory
{
	private PcfDocument						definitions;
	private static final int minPoolSize = 		3;
	private static final int maxPoolSize = 		7;
	private static final int minBufferSize = 	3;
	private static final int maxBufferSize = 	7;
	private int cacheSegmentCount=				100000;

	/**Forces output of an optional field's default value
	*/
	public static final int MF_OutputDefaultValuesForOptionalFields				=0x0001;
	/**Syntax rules set the required flag on output
	*/
	public static final int MF_SyntaxRulesSetRequiredFlagOnOutput				=0x0002;
	/**Default values are ignored when counting fields for validation equations on output
	*/
	public static final int MF_IgnoreDefaultValuesCountingFieldsValidationEquationsOnOutput	=0x0004;


	/** Option key for the cache segment count
	*/
	public static final String sOptCacheSegmentCount="http://www.symphonia3.com/edi/cacheSegmentCount";

	public MessageFactory()
	{
		// see if cacheSegmentCount defined using property
		if(false==applyCacheSegmentCount(
				System.getProperty("SymphoniaCacheSegmentCount")))
		{
			try
			{
				ResourceBundle bundle=ResourceBundle.getBundle("SymphoniaOptions");
				String sCCN=bundle.getString("SymphoniaCacheSegmentCount");
				applyCacheSegmentCount(sCCN);
			}
			catch(MissingResourceException e) 
			{
				// no cache segment count defined; use default
			}
		}
		
		this.definitions=new PcfDocument(cacheSegmentCount);
	}

	private boolean applyCacheSegmentCount(String sCCN)
	{
		if(sCCN!=null)
		{
			try
			{
				int iValue=Integer.parseInt(sCCN);
				if(iValue>0)
				{
					cacheSegmentCount=iValue;
					return true;
				}
			}
			catch (NumberFormatException e) { }			
		}
		return false;

	}
	
	/** Loads EDI definitions from URL
	*/
	public final void loadDefinition(URL input) throws IOException
	{
		this.definitions=new PcfDocument(cacheSegmentCount);
		this.definitions.load(input);
	}

	/** Loads EDI definitions from file
	*/
	public final void loadDefinition(String file) throws IOException
	{
		this.definitions=new PcfDocument(cacheSegmentCount);
		this.definitions.load(file);
	}

	/** Loads EDI definitions from file
	*/
	public final void loadDefinition(File pFile) throws IOException
	{
		this.definitions=new PcfDocument(cacheSegmentCount);
		this.definitions.load(pFile);
	}

	/** Loads EDI definitions from InputStream
	*/
	public final void loadDefinition(InputStream pStream) throws IOException
	{
		this.definitions=new PcfDocument(cacheSegmentCount);
		this.definitions.load(pStream);
	}

	/** Creates a message by name, optionally prefixed by a name separated by '/' or '.';
	* null returned if item not found
	*/
	public final MessageElement createMessage(String s)
	{
		if(this.definitions.segmentCount>0)
		{
			int pos1=s.indexOf('/');
			int pos2=s.indexOf('.');
			int pos;
			if (pos1==-1)
				pos=pos2;
			else if (pos2==-1)
				pos=pos1;
			else
				pos=Math.min(pos1,pos2);

			if(pos==-1)
			{
				// unqualified name: search all entries
				for(int k=0; k< this.definitions.segmentCount; k++)
				{
					for(int k1=0; k1<this.definitions.segments[k].messageCount; k1++)
					{
						if(this.definitions.segments[k].messages[k1].name.equalsIgnoreCase(s))
						{
							MessageComposite parent=new MessageComposite(this.definitions.segments[k].messages[k1]);
							parent.setChanged(true); 
							return parent;
						}
					}
				}
				return null;	// not found
			}
			else
			{
				// qualified name: prefix selects where to search for the remainder
				String strSegName=s.substring(0, pos);
				String elName=s.substring(pos+1);

				int k;
				for(k=0; k<this.definitions.segmentCount; k++)
				{
					if(this.definitions.segments[k].name.equalsIgnoreCase(strSegName))
						break;
				}

				if(k==this.definitions.segmentCount)
					return null;	// not found

				for(int k1=0; k1<this.definitions.segments[k].messageCount; k1++)
				{
					if(this.definitions.segments[k].messages[k1].name.equalsIgnoreCase(elName))
					{
						MessageComposite parent=new MessageComposite(this.definitions.segments[k].messages[k1]);
						parent.setChanged(true); 
						return parent;
					}
				}

				return null;
			}
		}
		else
			return null;

	}

	/**	Parses a message from the String s; null returned if s is null or empty
	*/
	public final MessageElement parse(String s)
	{
		return parse(s, null);
	}

	/**	Parses a message from the String s; null returned if s is null or empty
	*/
	public final MessageElement parse(String s, ParserCallback pCallbackObj)
	{
		if(s==null || s.equals(""))
			return null;

		TextCursor cursor=new TextCursor(s);
		MessageElement pMessage=this.definitions.parse(cursor, pCallbackObj);

		return pMessage;
	}

	/**Parses a document read from the reader; null returned if the reader is null
	*/
	public final MessageElement parse(InputStreamReader pReader)
	{
		return parse(pReader, null);
	}

	/**Parses a document read from the reader; null returned if the reader is null.
	* Input larger than the maximum buffered size is parsed through a TokenReader
	* over the buffered text and the rest of the reader
	*/
	public final MessageElement parse(InputStreamReader pReader, ParserCallback pCallbackObj)
	{
		try
		{
			if(null==pReader)
				return null;

			final int charBlock=60*1024;
			final int maxTransactionSize=25*1024*1024;
			int transactionSize=maxTransactionSize;
			
			StringBuffer buf=new StringBuffer();
			char cArr[]=new char[charBlock];
			boolean bOverflow=false;
			int count=pReader.read(cArr);
			
			while(count!=-1)
			{
				buf.append(cArr,0,count);
				if((buf.length())>transactionSize)
				{
					bOverflow=true;
					break;
				}
				count=pReader.read(cArr);
			}

			MessageElement pElement=null;

			if(bOverflow)
			{
				ParseInput source = new TokenReader(pReader, buf);
				pElement=this.definitions.parse(source, pCallbackObj);
			}
			else
			{
				ParseInput source = new TextCursor(buf.toString());
				pElement=this.definitions.parse(source, pCallbackObj);
			}

			return pElement;
		}
		catch(IOException e)
		{
			throw new BadParameterException(new StringBuffer().append("Caught IOException during parse: ").append(e.getMessage()).toString());
		}
	}

	/**Parses a document read from the stream
	*/
	public final MessageElement parse(InputStream pStream)
	{
		return parse(new InputStreamReader(pStream), null);
	}

	/**Parses a document read from the stream
	*/
	public final MessageElement parse(InputStream pStream, ParserCallback pCallbackObj)
	{
		return parse(new InputStreamReader(pStream), pCallbackObj);
	}

	/** Enables or disables validation caching
	*/
	final public synchronized void enableValidationCaching(boolean bValidationCaching)
	{
		definitions.setFrozen(bValidationCaching);
	}

	/** Returns if validation caching is enabled
	*/
	final public synchronized boolean isValidationCachingEnabled()
	{
		return definitions.isFrozen();
	}

	/** Returns MetaViewer object for the loaded definitions
	*/
	final public synchronized MetaViewer getMetaViewer()
	{
		return definitions.getMetaViewer();
	}

	/** Returns if definitions loaded
	*/
	final public boolean isDefinitionLoaded() 
	{
		return definitions.hasSegments();
	}

	/**Returns some user data associated with the definitions
	*/
	public final boolean getUserData(String sName, StringBuffer outVal)
	{
		return definitions.appendNamedString(sName, outVal);
	}

	/** Returns flag indicating if parser creates generic messages
	*/
	final public boolean isCreatingGenericMessages()
	{
		return this.definitions.isCollectMode();
	}

	/**	Sets flag indicating if parser creates generic messages
	*/
	final public void setCreatingGenericMessages(boolean bGenericMode)
	{
		this.definitions.setCollectMode(bGenericMode);
	}

	/** Returns value of flags controlling parsing and output
	*/
	final public int getFlags()
	{
		return this.definitions.getFlags();
	}

	/** Sets value of flags controlling parsing and output
	*/
	final public void setFlags(int nFlags)
	{
		this.definitions.setFlags(nFlags);
	}
	
	/** Returns if the specified flag has been set
	*/
	final public boolean getFlag(int nFlag)
	{
		return this.definitions.isFlagSet(nFlag);
	}

	/** Sets or clears the specified flag
	*/
	final public void setFlag(int nFlag, boolean bSet)
	{
		this.definitions.setFlag(nFlag, bSet);
	}

	/**Returns option value
	*/
	public Object getOption(String sOption)
	{
		return this.definitions.getOption(sOption);
	}

	/**Sets option value
	*/
	public void setOption(String sOption, Object ptr)
	{
		this.definitions.setOption(sOption, ptr);
	}

}
