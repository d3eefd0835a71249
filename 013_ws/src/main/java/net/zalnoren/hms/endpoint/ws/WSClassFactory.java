/*
 * A process-wide singleton that builds objects from class names by reflection and caches one per
 * name, so repeated requests return the same object. The map is private and both instance methods
 * synchronize on the factory, so it is only touched under that lock.
 */
package net.zalnoren.hms.endpoint.ws;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nz.co.aldazo.hms2.exception.ConstructionException;

public class WSClassFactory {

	/**
	 * Field instance
	 */
	private static final WSClassFactory instance = new WSClassFactory();

	/**
	 * Field map
	 */
	private Map map = new HashMap();

	/**
	 * Method getSize
	 */
	public synchronized int getSize() {
		// Before returning the count, prints every cached key and object to standard output.
		Set set = map.keySet();
		Iterator ite = set.iterator();
		while (ite.hasNext()) {
			String key = (String) ite.next();
			System.out.println("key:" + key);
			Object obj = map.get(key);
			System.out.println("Object:" + obj.toString());
		}

		return map.size();
	}

	/**
	 * Method getClassInstance
	 * 
	 * @param classname
	 * @return cached or newly created instance of the class
	 */
	public synchronized Object getClassInstance(String classname) throws ConstructionException {
		Object obj = map.get(classname);
		if (obj == null) {
			try {
				// Needs a public no-argument constructor. Any failure, including an error from
				// static initialisation, becomes a ConstructionException and nothing is cached, so
				// a later call tries again.
				Class clasz = Class.forName(classname);
				Object temp = clasz.newInstance();
				map.put(classname, temp);
				return temp;
			} catch (Throwable t) {
				throw new ConstructionException("Unable to instantiate an object of class "
						+ classname, t);
			}
		}
		return obj;
	}

	/**
	 * Method getInstance
	 * 
	 * @return the singleton factory
	 */
	public static WSClassFactory getInstance() {
		return instance;
	}

}
