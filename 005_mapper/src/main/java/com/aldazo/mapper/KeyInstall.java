package com.aldazo.mapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility to facilitate installation of the symphonia licence key in 3rd party applications.
 */
public final class KeyInstall
{

	/**
	 * Symphonia Key installation program. Takes 3 paramaters, the first of which is the directory
	 * in which to write the key to. The second parameter is the file name of the key for installation
	 * to take place. The third parameter can be null, -s or /s; -s or /s requests silent installation.
	 * Missing paths are read from standard input.
	 */
	public static void main(String args[])
	{
        final String PROMPT = "Enter the path: ";
        String path = null, keyFile = null;
        boolean silent = false;

        try
        {
            if (args.length >= 3)
            {
                silent = args[2].equalsIgnoreCase("/s") || args[2].equalsIgnoreCase("-s");
            }

            if (args.length == 0 || args[0] == null || args[0].length() <= 0)
            {
                System.out.println("The directory path for saving the key is required "
                                 + "(this can be either relative or absolute but with quote "
                                 + "marks are required around long directory names (e.g. \"C:\\program files\\orion\\symphonia edi\" ");
                System.out.print(PROMPT);

                BufferedReader inBuff = new BufferedReader(new InputStreamReader(System.in));

                path = inBuff.readLine();
            }
            else
            {
                path = args[0];
            }

            if (args.length > 1 && args[1] != null && args[1].length() > 0)
            {
                keyFile = args[1];
            }
            else
            {
                System.out.println("\nThe complete path (including file name) for the licence file is required.");
                System.out.print(PROMPT);

                BufferedReader inBuff = new BufferedReader(new InputStreamReader(System.in));

                keyFile = inBuff.readLine();
            }

            // Call program
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();

            Thread.currentThread().setContextClassLoader(Mapper.s_classLoader);

            try
            {
                IKeyInstall keyInstaller = (IKeyInstall)
                    (Mapper.s_classLoader.loadClass("com.aldazo.mapper.KeyInstallImpl").newInstance());

                System.exit(keyInstaller.run(path, keyFile, silent));
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(previousLoader);
            }
        }
        catch (IOException e)
        {
            System.out.println("File " + path + " could not be created");
            e.printStackTrace();
        }
        catch (Throwable t)
        {
            System.out.println("Unexpected Error Occured. Please Contact Support." );
            t.printStackTrace();
        }
	}

    /**
     * Method to configure and install the licence.
     */
    public static void installLicense(String path, InputStream keyStream) throws IOException
    {
        ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(Mapper.s_classLoader);

        try
        {
            IKeyInstall keyInstaller = (IKeyInstall)
                (Mapper.s_classLoader.loadClass("com.aldazo.mapper.KeyInstallImpl").newInstance());

            keyInstaller.run(path, keyStream);
        }
        catch (ClassNotFoundException e)
        {
            throw new MapperInternalError(e);
        }
        catch (IllegalAccessException e)
        {
            throw new MapperInternalError(e);
        }
        catch (InstantiationException e)
        {
            throw new MapperInternalError(e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(previousLoader);
        }
    }
}
