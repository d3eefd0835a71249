/*
 * Receives XmlParser callbacks and fills a MapperSchema from the elements DatabasePCF,
 * StoredProcedure and Parameter. currentProcedure and currentParameter track which elements are
 * open: a StoredProcedure is taken only at top level, a Parameter only inside a procedure, and any
 * element in the wrong place is skipped. DatabasePCF sets the schema's name, version and loaded
 * flag; StoredProcedure adds a TypeDef, and Parameter adds a column descriptor to it. Numeric
 * attributes go through Integer.parseInt, so a non-numeric value throws NumberFormatException out
 * of the handler.
 */
package com.aldazo.mapper.expression;

final class SchemaConfigHandler implements XmlHandler {
    /**
     * Schema being filled; its name also decides whether a later DatabasePCF is skipped.
     */
    protected MapperSchema mapperSchema;
    /**
     * Procedure whose element is open; null outside StoredProcedure.
     */
    protected TypeDef currentProcedure;
    /**
     * Parameter whose element is open; null outside Parameter.
     */
    protected ColumnDescriptor currentParameter;
    protected static final String DATABASE_PCF = "DatabasePCF";
    protected static final String ODBC_SOURCE= "ODBCSource";
    protected static final String SOURCE_TYPE = "SourceType";
    protected static final String USER_NAME = "UserName";
    protected static final String PASSWORD = "Password";
    protected static final String COMMIT_ALL = "CommitAll";
    protected static final String NON_ZERO_IS_ERROR = "NonZeroIsError";
    protected static final String LOGIN_TIMEOUT = "LoginTimeout";
    protected static final String DATABASE_TYPE = "DatabaseType";
    protected static final String STORED_PROCEDURE = "StoredProcedure";
    protected static final String PROCEDURE_NAME = "Name";
    /**
     * Procedure and parameter attributes share the names "Name" and "MapperName"; only the element
     * they appear on tells them apart.
     */
    protected static final String PROCEDURE_MAPPER_NAME = "MapperName";
    protected static final String PROCEDURE_TYPE = "Type";
    protected static final String PARAMETER = "Parameter";
    protected static final String PARAMETER_NAME = "Name";
    protected static final String PARAMETER_MAPPER_NAME = "MapperName";
    protected static final String PARAMETER_TYPE = "Type";
    protected static final String DATATYPE = "Datatype";
    protected static final String MAPPER_DATATYPE = "MapperDatatype";
    protected static final String COLUMN_SIZE = "ColumnSize";
    protected static final String DECIMAL_DIGITS = "DecimalDigits";
    protected static final String NULLABLE = "Nullable";

    SchemaConfigHandler(MapperSchema mapperSchema) {
        this.mapperSchema = mapperSchema;
        currentProcedure = null;
        currentParameter = null;
    }

    public final void endDocument() {}

    /**
     * End tags only close state: a StoredProcedure end clears the procedure, and a Parameter end
     * clears the parameter; ends in the wrong place change nothing.
     */
    public final void endElement(String tag) {
        if (DATABASE_PCF.equals(tag)) {
            if ((currentParameter != null) || (currentProcedure != null)) {
                return;
            }
        }
        else if (STORED_PROCEDURE.equals(tag)) {
            // If a parameter is still open, the procedure stays open too, and the start of a
            // following StoredProcedure is then skipped.
            if ((currentParameter != null) || (currentProcedure == null)) {
                return;
            }
            currentProcedure = null;
        }
        else if (PARAMETER.equals(tag)) {
            if ((currentParameter == null) || (currentProcedure == null)) {
                return;
            }
            currentParameter = null;
        }
    }

    public final void characters(String ch) {}

    public final void startDocument() {}

    public final void startElement(String tag, AttributeMap attrs) {
        // Only a top-level DatabasePCF is read, and only until a name is set; one without
        // ODBCSource leaves the name null, so a later DatabasePCF is still read.
        if (DATABASE_PCF.equals(tag)) {
            //only looked at outside of any procedure or parameter
            if ((currentParameter != null) || (currentProcedure != null)) {
                return;
            }

            //if a connection is already defined we ignore it
            if (mapperSchema.getName() != null) {
                return;
            }

            //find the definition
            String def;

            //declare new connection
            if ((def = attrs.getAttribute(ODBC_SOURCE)) != null) {
                mapperSchema.setName(def);
            }


            // Check schema version
            if ((def = attrs.getAttribute(DATABASE_TYPE)) != null) {
                // DatabaseType is parsed as an integer into the schema's version.
                mapperSchema.version= Integer.parseInt(def);
            }
            
            //if it's set to commit all, we do commit all
            if ((def = attrs.getAttribute(COMMIT_ALL)) != null) {
                // "true" in any letter case sets the flag, any other value clears it, and an
                // absent attribute leaves it unchanged.
                if (def.equalsIgnoreCase("true"))
                    mapperSchema.setLoaded(true);
                else
                    mapperSchema.setLoaded(false);
            }
        }
        else if (STORED_PROCEDURE.equals(tag)) {
            // A StoredProcedure inside another one, or inside a parameter, is skipped.
            if ((currentParameter != null) || (currentProcedure != null)) {
                return;
            }

            // Procedure type is 0 when the Type attribute is absent; markup is always passed as
            // null.
            int procType = 0;
            String markup = null;
            String def = null;
            String procName;
            String rimuProcName;
            procName=attrs.getAttribute(PROCEDURE_NAME);
            rimuProcName=attrs.getAttribute(PROCEDURE_MAPPER_NAME);
            
            if ((def = attrs.getAttribute(PROCEDURE_TYPE)) != null) {
                procType = Integer.parseInt(def);
            }
            // addProcedure keys its table by its second argument, the MapperName value here; a
            // missing MapperName gives a null key, which HashMap accepts.
            currentProcedure = mapperSchema.addProcedure(procName, rimuProcName, markup, procType);
        }
        else if (PARAMETER.equals(tag)) {
            // A Parameter is taken only inside an open procedure and never inside another
            // parameter.
            if ((currentProcedure == null) || (currentParameter != null)) {
                return;
            }

            String parmName = null;
            String rimuParmName = null;
            // Defaults used when an attribute is absent: type 1, datatype -8, mapper type 0, size
            // 20, no decimals, not nullable.
            int parmType = 1;
            int datatype = -8;
            int mapperType = 0;
            int size = 20;
            int decimals = 0;
            boolean nullable = false;
            String def = null;

            parmName = attrs.getAttribute(PARAMETER_NAME);
            rimuParmName = attrs.getAttribute(PARAMETER_MAPPER_NAME);          
            
            
            //default to OUT
            if ((def = attrs.getAttribute(PARAMETER_TYPE)) != null) {
                parmType = Integer.parseInt(def);
            }
            
            if ((def = attrs.getAttribute(DATATYPE)) != null) {
                datatype = Integer.parseInt(def);
            }

            if ((def = attrs.getAttribute(MAPPER_DATATYPE)) != null) {
                mapperType = Integer.parseInt(def);
            }

            if ((def = attrs.getAttribute(COLUMN_SIZE)) != null) {
                size = Integer.parseInt(def);
            }

            if ((def = attrs.getAttribute(DECIMAL_DIGITS)) != null) {
                decimals = Integer.parseInt(def);
            }

            if ((def = attrs.getAttribute(NULLABLE)) != null) {
                // Nullable is numeric: "1" gives true, "0" gives false, and text such as "true"
                // throws NumberFormatException.
                nullable = Integer.parseInt(def) != 0;
            }

            // The returned descriptor stays current until the Parameter end tag clears it.
            currentParameter = currentProcedure.addItem(
                            parmName,
                            rimuParmName,
                            parmType,
                            datatype,
                            mapperType,
                            size,
                            decimals,
                            nullable);
        }
    }
}
