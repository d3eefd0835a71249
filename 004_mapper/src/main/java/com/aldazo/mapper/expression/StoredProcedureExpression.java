/*
 * Runs a database stored procedure through JDBC and yields its integer return value. parse stores
 * the owning PcfFile and reads the procedure name and argument expressions. validate resolves the
 * name to a ComplexEntry. referent uses the file's callback manager to get the connection and
 * schema, builds a JDBC escape call, and binds each input or output parameter from the evaluated
 * arguments via bindParameter. It then executes the call under a lock on the schema and reads the
 * output values back.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.RefValueBase;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Vector;

final class StoredProcedureExpression extends PathExpression {
    private static final int KIND_INPUT   = 1;
    private static final int KIND_OUTPUT  = 4;
    private static final int KIND_INOUT   = 2;
    private static final int KIND_RETURN  = 2;

    final Referent referent(Context context) {
        Connection connection = database.getCallbackManager().getConnection(procedureInfo.name2);
        if (connection == null)
            throw new RimuError(2046, "Could not connect to database " + procedureInfo.name2);
            
        MapperSchema schema = database.getCallbackManager().getDefinition(procedureInfo.name2);
        if (schema == null)
            throw new RimuError(2044, "Could not locate database structure information for " + procedureInfo.name2);
        
        TypeDef procedure = schema.getProcedure(procedureInfo.name);
        if (procedure == null)
            throw new RimuError(2045, "Could not locate sproc details for " + procedureInfo.name);
        
        // The call text has one placeholder per child of procedureInfo, plus a leading return slot
        // when the flags ask for one. With a return slot and three children it is "{ ? = call
        // NAME(?, ?, ?) }", and with no children it is "{ call NAME }".
        StringBuffer callString = new StringBuffer("{ ");

        if (procedure.getFlags() == KIND_RETURN) 
            callString.append("? = ");
        callString.append("call ");
        callString.append(procedure.getName());
        if (procedureInfo.children.size() != 0) {
            callString.append("(");
            for (int i = 0; i < procedureInfo.children.size() - 1; i++) {
                callString.append("?, ");
            }
            callString.append("?)");
        }
        callString.append(" }");
           
        CallableStatement statement = null;
        try {
            statement = connection.prepareCall(callString.toString());
            if (statement == null) {
                throw new RimuError(2050, "Could not allocate sproc call " + procedureInfo.label);
            }
            
            // Slot 1 is reserved for the return value when one is registered, so argument
            // placeholders start at 2 in that case.
            int paramIndex = 1;
            if (procedure.getFlags() == KIND_RETURN) {
                statement.registerOutParameter(1, Types.INTEGER);
                paramIndex = 2;
            }
        
            // When this flag is set, bindParameter binds values that represent an empty string as
            // null instead of as a typed value.
            boolean sqLite = schema.getVersion() == MapperSchema.PARAM_IN;

            Vector parameters = new Vector();            
            if (procedureInfo.children.size() != 0) {
                int argIndex = paramIndex;
                int totalSize = procedure.size();
        
                // Every descriptor of the procedure is visited, but only input, inout or output
                // kinds take a placeholder. argIndex advances only for those, while the argument
                // expression is picked by descriptor position i.
                for (int i = 0; i < totalSize; i++) {
                    ColumnDescriptor currentItem = procedure.item(i);
                    
                    int flags = currentItem.getSize();
                    if ((flags == KIND_INPUT) || (flags == KIND_INOUT) || (flags == KIND_OUTPUT)) {
                        RefValue current;
                    
                        try {
                            // The evaluated argument must be a RefValue, or a ClassCastException
                            // escapes.
                            current = (RefValue)args[i].referent(context);
                        }
                        catch (RimuError e) {
                            // Log the error and carry on with an empty value
                            procedureInfo.context.getRuntime().addError(new RimuError(e.getErrorNum(), e.getMessage(), 0));
                            current = new RefValue();
                        }

                        // OutParameter keeps the statement, descriptor, index and value, so that
                        // fetchResult can read output values back after execution.
                        OutParameter parameter = new OutParameter(statement, currentItem, argIndex, current);
                        parameters.add(parameter);
                        bindParameter(statement, parameter, argIndex, sqLite);
                        
                        argIndex++;
                    }
                }
            }
            
            // Execution and the reading of all outputs happen inside one lock on the schema
            // object, so calls that share a schema run one at a time.
            synchronized (schema) {
                statement.execute();
                for (int i = 0; i < parameters.size(); i++) {
                    OutParameter parameter = (OutParameter)parameters.elementAt(i);
                    
                    parameter.fetchResult();
                }
            }
            			
            // paramIndex is 2 only when a return value was registered
            if (paramIndex == 1)
                return new RefValue(0);
            // The return value is read from placeholder 1 only after execute, and only when it was
            // registered.
            return new RefValue(statement.getInt(1));
        }
        catch (SQLException e) {
            // SQL failures from prepare, bind, execute or fetch become error 2049. A RimuError
            // thrown by bindParameter passes through unchanged, and the statement is closed in
            // every case, with any close error ignored.
            throw new RimuError(2049, "Could not execute sproc, " + e.getMessage());
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }
    
    final boolean isPresent(Context context) {
        return true;
    }

    final String asString(Context context) {
        return "";
    }
    
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        int argLength;
        
        // The file is kept so that referent can reach its callback manager, so parse must run
        // before referent.
        database = file;
        procedureName = stream.readString();
        
        argLength = stream.readInt();
        args = new Expression[argLength];
        for (int i = 0; i < argLength; i++) {
            Expression current;
            
            current = Expression.read(stream);
            if (current == null)
                return false;
            if (!current.parse(stream, file))
                return false;
            args[i] = current;
        }
        
        return true;
    }
    
    final boolean validate(Map map) {
        // Validation fails when the name has no entry, or when any argument fails to validate.
        procedureInfo = (ComplexEntry)map.get(procedureName);      
        if (procedureInfo == null)
            return false;
        
        for (int i = 0, count = args.length; i < count; i++) {
            if (!args[i].validate(map))
                return false;
        }
        
        return true;
    }
    
    final boolean isNull2(Context context) {
        return false;
    }
    
    final boolean isEmpty2(Context context) {
        return false;
    }

    // Internals
    protected final void bindParameter(CallableStatement statement, OutParameter parameter, int index, boolean sqLite) throws SQLException {
        // The parameter kind is read from the descriptor's getSize, the same code referent tests.
        int flags = parameter.descriptor.getSize();

        if (flags == KIND_INPUT || flags == KIND_INOUT) {
            // A typed value is bound only for non-binary, non-array values, and not for
            // empty-string values when the sqLite flag is set. Precision codes 0, 1, 2, 3 and 5
            // select string, int, double, boolean and bytes, and any other code binds nothing.
            if (!parameter.isBinary && !parameter.isArray && (!sqLite || !parameter.value.getRepresentsEmptyString())) {
                switch (parameter.descriptor.getPrecision()) {
                    case 1: {
                        statement.setInt(index, ((RefValueBase)parameter.value).getReferentValue().intValue());
                        break;
                    }
                    case 3: {
                        statement.setBoolean(index, ((RefValueBase)parameter.value).getReferentValue().booleanValue());
                        break;
                    }
                    case 2: {
                        statement.setDouble(index, ((RefValueBase)parameter.value).getReferentValue().doubleValue());
                        break;
                    }
                    case 0: {
                        statement.setString(index, ((RefValueBase)parameter.value).getReferentValue().stringValue());
                        break;
                    }
                    case 5: {
                        statement.setBytes(index, ((RefValueBase)parameter.value).getReferentValue().binaryValue());
                        break;
                    }
                }
            }
            else {
                // Only pure input parameters are set to null here, failing with error 2051 when
                // the descriptor is not nullable. An inout parameter in this branch gets no value
                // but is still registered below.
                if (flags == KIND_INPUT) {
                    if (!parameter.descriptor.isNullable()) {
                        throw new RimuError(2051, 1, "Parameter " + parameter.descriptor.getLabel() + " cannot be set to null");
                    }                        
                    statement.setNull(index, fromJdbcType(parameter.descriptor.getScale()));
                }
            }
        }
        // Output and inout parameters are registered with the type code from the descriptor's
        // getScale, normalised by fromJdbcType.
        if ((flags == KIND_OUTPUT) || (flags == KIND_INOUT)) {
            statement.registerOutParameter(index, fromJdbcType(parameter.descriptor.getScale()));
        }
    }

    // Maps a value type code to a java.sql.Types code
    protected final int toJdbcType(int rimuType) {
        // These are the same value type codes that bindParameter switches on, and any other code
        // yields 0.
        switch (rimuType) {
            case 5:
                return Types.VARBINARY;
            case 3:
                return Types.BIT;
            case 1:
                return Types.INTEGER;
            case 2:
                return Types.DOUBLE;
            case 0:
                return Types.VARCHAR;
            default:
                return 0;
        }
    }

    // Normalises a column type code to a java.sql.Types code
    protected final int fromJdbcType(int jdbcType) {
        // Listed codes are either returned unchanged or remapped, and any other code yields 0. For
        // example, -9 gives 12, 9 gives 91, 4 stays 4, and 100 gives 0.
        switch (jdbcType) {
            case -11:
            case -9:
                return 12;
            case -10:
                return -1;
            case -8:
                return 1;
            case 9:
                return 91;
            case 10:
                return 92;
            case 11:
                return 93;
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 12:
            case 91:
            case 92:
            case 93:
                return jdbcType;
        }

        return 0;
    }

    private PcfFile database;
    protected String procedureName;
    protected ComplexEntry procedureInfo;
    protected Expression[] args;
}
