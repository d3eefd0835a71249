/*
 * Serializes a single DOM node to XML text and returns that text Base64-encoded over its UTF-8
 * bytes, as a function that XSLT stylesheets can call. base64Encode checks the argument, passes
 * the node to serializeNode and then encodes the result. When countEnabled is set, it also
 * increments the shared PipeConfiguration.counter. serializeNode creates one DOM Load and Save
 * implementation and one serializer on first use. Both are kept in static fields that every caller
 * shares and that the class lock guards.
 */
package com.ixtero.forms.engine.transformer.transformers.extension;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XsltExtensionFunctions
{

   /**
    * Created once inside the class lock and reused by every later call; each write through it also
    * takes the class lock.
    */
   private static LSSerializer serializer;
   private static DOMImplementationLS domImplementation;
   
   // When set, each call increments the pipe configuration counter.
   public static boolean countEnabled = false;
   

   /**
    * Requires exactly one node, so a list of length 0 or 2 raises IllegalArgumentException; for
    * example an element <a/> is serialized to text, turned into UTF-8 bytes, and returned as a
    * Base64 string.
    */
   public static String base64Encode(NodeList nodes) throws ConfigurationException, UnsupportedEncodingException
   {
      // The flag is read once at entry, so a change made during the call does not decide whether
      // this call counts.
      boolean test = countEnabled;
      
      if (nodes.getLength() != 1)
      {
         throw new IllegalArgumentException("Should be only one node be passed in. You passed in " + nodes.getLength() + " nodes.");
      }

      String xmlString = serializeNode(nodes.item(0));

      String encodedXmlString = new String(Base64.encodeBase64(xmlString.getBytes("UTF-8")));
      
      // The counter is only touched after serialization and encoding have succeeded.
      if (test)
      {
         int count = PipeConfiguration.counter;
         count++;
         PipeConfiguration.counter = count;
      }
      
      return encodedXmlString;
   }

   private static String serializeNode(Node node) throws ConfigurationException
   {

      // The null checks and the creation steps run under the class lock, so concurrent first calls
      // create only one implementation and one serializer.
      synchronized (XsltExtensionFunctions.class)
      {
         if (domImplementation == null)
         {
            // Get an instance of the DOMImplementation registry
            try
            {
               // Sets a process-wide system property that makes the registry take its sources from
               // the Xerces class, which affects every later registry lookup in the JVM.
               System.setProperty(DOMImplementationRegistry.PROPERTY,
                                  "org.apache.xerces.dom.DOMImplementationSourceImpl");
               DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();

               // Get a DOMImplementation
               domImplementation = (DOMImplementationLS) registry.getDOMImplementation("LS 3.0");

            }
            catch (ClassCastException e)
            {
               throw new ConfigurationException("Cannot get DOM level 3 implementation.", e);
            }
            catch (ClassNotFoundException e)
            {
               throw new ConfigurationException("Cannot get DOM level 3 implementation.", e);
            }
            catch (InstantiationException e)
            {
               throw new ConfigurationException("Cannot get DOM level 3 implementation.", e);
            }
            catch (IllegalAccessException e)
            {
               throw new ConfigurationException("Cannot get DOM level 3 implementation.", e);
            }
            if (domImplementation == null)
            {
               throw new ConfigurationException("Cannot get DOM level 3 implementation.");
            }
         }

         if (serializer == null)
         {
            serializer = domImplementation.createLSSerializer();
         }
      }

      // Each call gets its own LSOutput and StringWriter, so outputs from different callers never
      // mix; only the write through the shared serializer needs the lock.
      LSOutput lsOutput = domImplementation.createLSOutput();

      StringWriter writer = new StringWriter();
      lsOutput.setCharacterStream(writer);
      synchronized (XsltExtensionFunctions.class)
      {
         serializer.write(node, lsOutput);
      }

      return writer.getBuffer().toString(); // Return the string
   }
}
