package com.ixtero.forms.engine.transformer.transformers;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.Transformer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Category;

/**
 * The '<code>TransformerFactory</code>' provides a mechanism for retrieving
 * an instance of the appropriate transformer for a type.  These types are one
 * of the standard types that are provided with the system, or a specified
 * class name that is an instance of the transformer.
 * 
 * @see com.ixtero.forms.api.configuration.ParameterSet
 */
public class TransformerFactory {
  /** The log4j category for the factory */
  private static final Category log =
    Category.getInstance(TransformerFactory.class);

  /** The class loader that should be used for creating instances of a class */
  private static final ClassLoader classLoader;
  
  static {
    // Use the loader of this class, falling back to the system class loader
    classLoader = TransformerFactory.class.getClassLoader() == null ?
        ClassLoader.getSystemClassLoader() : 
        TransformerFactory.class.getClassLoader();
  }
  
  /**
   * Creates a transformer with the specified type.  This type is one of the
   * base implementations in the application.
   * 
   * @param type The name of the type of transformer to build.
   * @param className The class of the transformer, used when no type is given.
   * @param config The name/value set of paraters configuring the type.
   * @return The built transformer that provides the required functionality.
   * @throws ConfigurationException If there is an error 
   */
  public static Transformer createTransformer(String type, String className,
      ParameterSet config) throws ConfigurationException {
    log.debug("Creating transformer type = '" + type + "', class = '" +
      className + "', config = '" + config + "'.");
    
    if (type == null) {
      if (className == null) {
        throw new ConfigurationException("Unable to create " +
            "transformer, you must specify one of the 'type' or 'class' " +
            "properties.");
      }

      try {
        Class tmpClass = classLoader.loadClass(className);
        Constructor cons = tmpClass.getConstructor(new Class[] { 
            ParameterSet.class });
        Object instance = cons.newInstance(new Object[] { 
            config });
        return (Transformer)instance;
      } catch (ClassCastException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      } catch (ClassNotFoundException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      } catch (InstantiationException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      } catch (InvocationTargetException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      } catch (NoSuchMethodException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      } catch (IllegalAccessException e) {
        throw new ConfigurationException("Error creating new transformer" +
            " of class '" + className + "'", e);
      }
    }

    if (type.equalsIgnoreCase(EmptyTransformer.TYPE_NAME)) {
      return new EmptyTransformer();
    } else if (type.equalsIgnoreCase(XMLDocumentBuilderTransformer.TYPE_NAME)) {
      return new XMLDocumentBuilderTransformer(config);
    } else if (type.equalsIgnoreCase(XSLTTransformer.TYPE_NAME)) {
      return new XSLTTransformer(config);
    } else {
      throw new ConfigurationException("Unable to create transformer, " +
          "unrecognised type '" + type + "'");
    }
  }
}
