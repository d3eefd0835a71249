/*
 * Links a ValidationError to the key it was recorded under, either the element itself or a
 * StoreHandle, and produces an error whose path is prefixed with that element's path.
 */
package com.aldazo.symphonia3;

final class ValidationErrorEntry 
{
    private ValidationError error;
    private Object target;
    private NodeVisitor location; // Parent used to load the target when its handle is not resident

    private int index; // Index used together with location to load the target

    ValidationErrorEntry(Object target, ValidationError error) 
    {
        this.error = error;
        this.target = target;
        this.location = null;
        this.index = -1;
    }

    final ValidationError resolve(AbstractMessageElement temp) 
    {
        // For the very element the entry is keyed by, the stored error object itself is returned,
        // with no path prefix.
        if (target == temp) 
        {
            return error;
        } 
        else 
        {
            // Clone the error
            ValidationError result = new ValidationError(error);

            // Compute fully-qualified segment path
            AbstractMessageElement target = null;
            if (this.target instanceof AbstractMessageElement) 
            {
                target = (AbstractMessageElement) this.target;
            } 
            else 
            {
                StoreHandle handle = (StoreHandle) this.target;
                target = handle.get();
                // When the handle has no resident element, it is reloaded through the context
                // using the parent and index recorded by setLocation.
                if (null == target) 
                {
                    target = temp.getContext().load(handle, location, index);
                }
            }

            String path = target.getPath();
            // Paths are joined with a slash only when both are non-empty: "A/B" and "C" give
            // "A/B/C"; an empty element path keeps the error's path, and an empty error path takes
            // the element's.
            if (path.length() == 0 || result.getPath().length() == 0) 
            {
                if (path.length() != 0) 
                {
                    result.path = path;
                }
            } 
            else 
            {
                result.path = new StringBuffer()
                    .append(path).append("/").append(result.getPath()).toString();
            }

            return result;
        }
    }

    final Object getTarget() 
    {
        return this.target;
    }

    final void setLocation(AbstractMessageElement location, int index) 
    {
        // The given element must be a NodeVisitor, or this cast throws ClassCastException.
        this.location = (NodeVisitor) location;
        this.index = index;
    }
}
