package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

/**
 * Describes a path to a segment element together with its indexes.
 *
 */
interface PathLocator
{
    /**
     * Gets the path
     *
     * @return the path
     */
    String getPath();
    
    /**
     * Gets the indexes specified with the path
     *
     * @return the indexes
     */
    IntList getIndexes();
    
    /**
     * Gets the target segment element
     *
     * @return the target segment element
     */
    SegmentElement getTarget();
}
