package com.aldazo.mapper;

import java.util.ArrayList;

/**
 * 
 * This interface wraps a list of global variables, and provides access to those variables 
 *
 */
public interface IVariableList
{
    /**
     * Gets the count of variables in the list
     */
    public int getCount();

    /**
     * Get the variable at the given index
     */
    public IVariable getItem(int index);

    /**
     * get a global variable from its name
     */
    public IVariable getItem(String name);

    /**
     * Get all variable names.
     */
    public ArrayList getVariableNames();

}
