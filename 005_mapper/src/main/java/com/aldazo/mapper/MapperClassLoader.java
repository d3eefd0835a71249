/*
 * Reads every file entry of a series of jars, found as resources beside this class, into a map
 * from entry path to bytes, and then serves classes and resources from that map before asking the
 * parent. The constructor runs init, so the map is full before any lookup. loadClass tries
 * findClass first, which defines a class from the stored bytes, caches the Class and drops the
 * bytes. On a miss, normal parent delegation applies.
 */
package com.aldazo.mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * Loads class and resource data from any jar listed in s_jars. Will load
 * classes/resources depended on within the jar via its ClassLoader heirarchy,
 * with no specific handling from this class.
 */
final class MapperClassLoader extends ClassLoader
{
    /**
     * Defined classes keyed by class name, so a second request returns the same Class instead of
     * defining it again.
     */
    private HashMap m_classes = new HashMap();
    /**
     * Entry path to contents, such as "com/x/Y.class" to its bytes; later jars overwrite earlier
     * entries with the same path.
     */
    private HashMap m_classBytes = new HashMap();

    /**
     * Each row lists alternative names, and the first one found is the only jar read, so if
     * DebugMapperImpl.jar exists, MapperImpl.jar is skipped. Rows load in order.
     */
    private static final String[][] s_jars = { { "/DebugMapperImpl.jar", "/MapperImpl.jar" },
                                               { "/xercesImpl.jar" },
                                               { "/xml-apis.jar" } };

    public MapperClassLoader(ClassLoader parent) throws IOException
    {
        super(parent);

        init();
    }

    //Load all jars listed in s_jars.
    final void init() throws IOException
    {
            // One buffer is reused for every entry of every jar.
            byte[] byteBuffer = new byte[32768];

            try
            {
                for (int jar = 0; jar < s_jars.length; ++jar)
                {
                    InputStream inJar = null;

                    // Stops at the first name that yields a stream.
                    for (int jarName = 0; jarName < s_jars[jar].length && null == inJar; ++jarName)
                    {
                        inJar = this.getClass().getResourceAsStream(s_jars[jar][jarName]);
                    }

                    if (null == inJar)
                    {
                        // Only the row's first name is reported, even when alternatives were also
                        // tried.
                        throw new MissingResourceException("Cannot find jar: " + s_jars[jar][0], "com.aldazo.mapper.Mapper", s_jars[jar][0]);
                    }

                    JarInputStream jiStream = new JarInputStream(inJar);

                    try
                    {
                        ZipEntry resource = jiStream.getNextEntry();

                        while (resource != null)
                        {
                            // Nested jars are not indexed, so their contents cannot be loaded from
                            // here.
                            if (!resource.isDirectory() && !resource.getName().endsWith(".jar"))
                            {
                                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                                // The loop ends when the stream reports no bytes left in the
                                // current entry.
                                while (jiStream.available() != 0)
                                {
                                    int byteCount = jiStream.read(byteBuffer);
                                    if (byteCount != -1)
                                    {
                                        byteStream.write(byteBuffer, 0, byteCount);
                                    }
                                }
                                byte[] resourceBytes = byteStream.toByteArray();

                                m_classBytes.put(resource.getName(), resourceBytes);

                                byteStream.close();
                                byteStream = null;
                            }

                            resource = jiStream.getNextEntry();
                        }
                    }
                    finally
                    {
                        // Close failures are ignored so that an exception from reading is the one
                        // that propagates.
                        try { jiStream.close(); }
                        catch(IOException e) { }
                    }
                }

           }
           finally
           {
               byteBuffer = null;
           }
    }

    protected final Class loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        try
        {
            // Local bytes win over the parent's copy of the same class.
            return findClass(className);
        }
        catch (ClassNotFoundException e)
        {
            return super.loadClass(className, resolve);
        }
    }

    /**
     * Synchronized because both maps are read and changed here.
     */
    protected final synchronized Class findClass(String className) throws ClassNotFoundException
    {
        Class c = (Class)m_classes.get(className);

        if (null == c)
        {
          //We need to modify the name, replacing all '.' with '/',
          //and appending it with ".class".
          String classfile = className.replace('.', '/') + ".class";

          byte[] classBytes = (byte [])m_classBytes.get(classfile);

          if (null == classBytes)
          {
              throw new ClassNotFoundException();
          }

          c = defineClass(className, classBytes, 0, classBytes.length);

          //If c is still null at this point, something is wrong with the class or class bytes.
          if (null == c)
          {
              throw new ClassFormatError();
          }

          m_classes.put(className, c);
          // Bytes are freed once defined, so a later getResourceAsStream for that path falls
          // through to the parent.
          m_classBytes.remove(classfile);
        }

        return c;
    }

    public final InputStream getResourceAsStream(String resource)
    {
        // The key must match the entry path exactly, with no leading slash.
        byte[] resourceBytes = (byte[])m_classBytes.get(resource);
        if (resourceBytes != null)
        {
            return new ByteArrayInputStream(resourceBytes);
        }
        else
        {
            return super.getResourceAsStream(resource);
        }
    }
}
