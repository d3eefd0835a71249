package com.aldazo.symphonia3;

/**
 * Internal use only
 * This collection class is used for building up lists of
 * <code>MessageElement</code>s - a dynamic array is used internally
 * and it is automatically resized if needed.
 */
public final class ElementCollection
{

	/**
	 * Create a new ElementCollection with a 10 element initial capacity.
	 */
	ElementCollection()
	{
		this.elements = new MessageElement[10];
	}

	/**
	 * Create a new ElementCollection with a specified initial capacity.
	 */
	ElementCollection(int capacity)
	{
		this.elements = new MessageElement[capacity + 10];
	}

	/**
	 * Number of items in the collection
	 *
	 * @return int
	 */
	final public int count()
	{
		return size;
	}

	/**
	 * Returns the number of elements in the collection.
	 *
	 * @return int
	 */
	final public int getElementCount()
	{
		return size;
	}

	/**
	 * Find an element by its index.  Throws the <code>BadParameterException</code>
	 * if the index is less than 0 or if it is not less than <code>count()</code>
	 */
	final public MessageElement item(int index)
	{
		if (index < 0)
			throw new BadParameterException("Specified index " + index + " is less than zero");
		if (index >= size)
			throw new BadParameterException("Specified index " + index + " is too high");

		return elements[index];
	}

	/***************************
	 *   Internal use only.	*
	 ***************************/

	/**
	 * Append an element to the collection.
	 *
	 * @param element the new MessageElement
	 */
	final void add(MessageElement element)
	{
		if (size >= elements.length)
		{
			MessageElement[] temp = new MessageElement[elements.length * 2];
			System.arraycopy(elements, 0, temp, 0, elements.length);
			elements = temp;
		}
		elements[size] = element;
		size++;
	}

	/**
	 * Append an entire collection to this collection.
	 *
	 * @param list the collection to append
	 */
	final void addAll(ElementCollection list)
	{
		if (size + list.size >= elements.length)
		{
			MessageElement temp[] = new MessageElement[elements.length + list.size];
			System.arraycopy(elements, 0, temp, 0, elements.length);
			elements = temp;
		}

		System.arraycopy(list.elements, 0, elements, size, list.size);
		size += list.size;
	}

	/**
	 * Clear the Collection.
	 */
	final void clear()
	{
		elements = new AbstractMessageElement[10];
		size = 0;
	}

	/**
	 * Remove the element at the given index.
	 */
	final void removeAt(int index)
	{
		for (int i = index + 1; i < size; i++)
		{
			elements[i - 1] = elements[i];
		}
		size--;
		elements[size] = null;
	}

	public final MessageElement getElementAt(int index)
	{
		return item(index);
	}

	private int size = 0;
	private MessageElement[] elements;
}
