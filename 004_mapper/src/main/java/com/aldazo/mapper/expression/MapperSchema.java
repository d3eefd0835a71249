/*
 * Describes one database connection loaded from XML: its source name, a schema version, a flag set
 * from the CommitAll attribute, and a table of stored-procedure TypeDefs. load parses the input
 * with a SchemaConfigHandler, which fills this object through setName, setLoaded, the version
 * field and addProcedure.
 */
package com.aldazo.mapper.expression;

import java.io.InputStream;
import java.util.HashMap;

/**
 *
 * Class to contain connection information.
 *
 */
final class MapperSchema {
    protected boolean loaded;
    protected String name;
    //a dictionary of procedure names to parameter lists - allows lookup by
    //name of the stored procedure
    protected HashMap procedures = new HashMap();
    public static int PARAM_IN = 0;
    public static int PARAM_OUT = 1;
    protected int version;

    MapperSchema() {
        loaded = false;
    }

    final boolean load(InputStream input) {
        // Only the procedure table is reset; name, version and the loaded flag remain, and the
        // handler skips a later DatabasePCF once a name is set.
        clear();
        SchemaConfigHandler handler = new SchemaConfigHandler(this);
        XmlParser parser = new XmlParser(handler);
        if (parser.parse(input))
            return true;
        return false;
    }

    final void clear() {
        procedures.clear();
    }

    final void setLoaded(boolean b) {
        loaded = b;
    }

    final String getName() {
        return name;
    }

    final void setName(String name) {
        this.name = name;
    }

    final boolean isValid() {
        return false;
    }

    final TypeDef getProcedure(String name) {
        return (TypeDef) procedures.get(name);
    }

    /**
     * The table is keyed by the second argument; SchemaConfigHandler passes the MapperName
     * attribute there, so getProcedure looks procedures up by that name, and a repeated key
     * replaces the earlier TypeDef.
     */
    final TypeDef addProcedure(String rimuName,
        String name,
        String markup,
        int procType) {
        TypeDef ret = new TypeDef(rimuName, name, markup, procType);
        procedures.put(name, ret);
        return ret;
    }

    public final int getVersion() {
        return version;
    }
}
