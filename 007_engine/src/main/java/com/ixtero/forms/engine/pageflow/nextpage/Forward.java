package com.ixtero.forms.engine.pageflow.nextpage;

import com.ixtero.forms.api.pageflow.NextPage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards request to the given <code>path</code>.
 */
public class Forward implements NextPage {

    private final String path;
    private final Map requestAttributes;

    /**
     * Creates new instance of a <code>Forward</code> object using the given <code>path</code> as the target.
     * @param path target of the forward
     * @param requestAttributes set of attributes to attach to the request before it is forwarded (may be empty)
     */
    public Forward(final String path, final Map requestAttributes) {
        this.path = path;
        this.requestAttributes = new HashMap(requestAttributes);
    }
    
    /**
     * Returns the attributes to be attached to the request map before it is forwarded.
     */
    public Map getRequestAttributes() {
        return Collections.unmodifiableMap(requestAttributes);
    }
    
    /**
     * @return the path of the forward
     */
    public String getPath() {
        return path;
    }

    public String toString() {
        return "forward : " + path + " (" + requestAttributes + ")";
    }

}
