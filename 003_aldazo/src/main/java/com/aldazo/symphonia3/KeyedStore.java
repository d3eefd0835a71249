package com.aldazo.symphonia3;

import java.util.Iterator;

/**
 * A store of named instances of <code>StateFrame</code> objects. Objects
 * are mapped to string names. Methods are provided to perform a lookup and
 * to count objects. This interface also provides an <i>iterator</i>
 * (see <code>Iterator</code>) to perform a sequential scan over the
 * contents of the store.
 *
 * @see StateFrame
 */
interface KeyedStore {

	/**
	 * Select all <code>StateFrame</code> objects matching the specified name.
	 * @param n name of the objects to select
	 * @return array of matching objects
	 */
	public StateFrame[] lookup(String n);

	/**
	 * Add an object reference to the store.
	 * @param n name to associate with the frame
	 * @param f frame
	 */
	public void put(String n, StateFrame f);

	/**
	 * Return the number of frames currently referenced by the store.
	 * @return number of frames
	 */
	public int size();

	/**
	 * Clear the contents of the store.
	 */
	public void clear();

	/**
	 * Create and return an iterator referring to this store.
	 */
	public Iterator iterator();
}
