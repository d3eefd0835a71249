/*
 * Base type for parsed declarations. parseKind reads one tag byte and returns a new, empty
 * subclass instance, or null for an unknown tag. The subclass's read method then fills it from the
 * same reader, and its check method validates it against a symbol map.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.Map;

/**
 * Declaration is the base class for program statements.  Subclasses include
 * FunctionStatement, ProcedureStatement and GlobalStatement
 */

abstract class Declaration {
    /**
     * Tag values matched by parseKind; each must stay distinct, because each switch case maps one
     * tag to one subclass.
     */
    static final int KIND_FUNCTION = 1;
    static final int KIND_PROCEDURE = 2;
    static final int KIND_EXTERNAL = 3;
    static final int KIND_INCLUDE = 4;
    static final int KIND_GLOBAL = 5;
    static final int KIND_CONSTANT = 6;
    
    String name;
    
    Declaration () {
    }
    
    /**
     * Copies only the name; subclass fields are left at their defaults.
     */
    Declaration (Declaration other) {
        name = other.name;
    }
    
    abstract boolean read (PcfDataInput reader, PcfFile ctxt) throws EOFException;
    abstract boolean check (Map symbols, PcfFile node);
 
    /**
     * Consumes exactly one byte: a tag of 4 yields an IncludeDeclaration, while 0 or 7 yields
     * null, so callers must test for null before calling read.
     */
    static Declaration parseKind(PcfDataInput reader) throws EOFException {
        switch (reader.readByte()) {
            case KIND_FUNCTION: 
                return new FunctionStatement();
            case KIND_PROCEDURE:
                return new ProcedureStatement();
            case KIND_EXTERNAL:
                return new ExternalStatement();
            case KIND_INCLUDE:
                return new IncludeDeclaration();
            case KIND_GLOBAL:
                return new GlobalStatement();
            case KIND_CONSTANT:
                return new ComplexEntry();
            default:
                return null;
        }
    }
}
