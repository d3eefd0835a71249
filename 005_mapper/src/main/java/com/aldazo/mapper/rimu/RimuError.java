package com.aldazo.mapper.rimu;

public final class RimuError extends RuntimeException
{
    private String m_message;
    private int    m_eSeverity = ES_Error;
    private int    m_lErrorNum;
    ///
    /// Defines the types of errors which can occur.
    ///

    ///
    /// The severity values.  The errors imply the level of difficulty
    /// for restarting and retrying the operation that caused the error.
    /// Object methods will implicitly set the severity of their errors
    /// according to the following typical scheme:
    ///
    ///  CallerError:      - Some problem with calling parameters
    ///  InternalError:    - Some problem with RimuMapper internals
    ///  MessageError:     - Invalid data in source or target messages
    ///
    public static final int ES_Warning = 0;  //  restart when convenient
    public static final int ES_Error = 1;   //  restart operation
    public static final int ES_Fatal = 2;   //  fatal impact to mapping system

    ///
    /// The individual error values.  Each error number may be
    /// delivered via a RimuError exception.
    ///

    ///
    /// This error marks an unexpected error code.
    ///
    public static final int REN_Unexpected = 3999;

    ///
    /// A software or data type defect was found in attempting
    /// to perform two successive collection expansions.
    ///
    public static final int REN_RimuCallOverCollections_NextSourceExpression = 2000;

    ///
    /// The variable name on a case statement did not evaluate
    /// to a string value.
    ///
    public static final int REN_RimuCaseHashedStmt_execute = 2001;

    ///
    /// The variable name on a case statement did not evaluate
    /// to a string value.
    ///
    public static final int REN_RimuCollectionSelectExpression_evaluate = 2002;

    ///
    /// The enum type has no domain.  This is an invalid definition
    /// of enum within an imported dll.
    ///
    public static final int REN_SDllDetails_EnumNames = 2003;

    ///
    /// An enum cant be found in the dll namespace under its name.
    ///
    public static final int REN_SDllDetails_FindEnumNames = 2004;

    ///
    /// An attempt has been made to call a dll function that doesn't exist.
    /// This should be unreachable.
    ///
    public static final int REN_CDllCollection_ExecuteProcedure_Details = 2005;

    ///
    /// An attempt has been made to call a dll function that doesn't exist.
    /// This should be unreachable.
    ///
    public static final int REN_CDllCollection_ExecuteProcedure_Address = 2006;

    ///
    /// An attempt has been made to call a dll function but the program
    /// contains a problem somehow.
    ///
    public static final int REN_CDllCollection_ExecuteProcedure_Unexpect = 2007;

    ///
    /// An attempt has been made to call a dll function that doesn't exist.
    /// This should be unreachable.
    ///
    public static final int REN_CDllCollection_ExecuteFunction_Details = 2008;

    ///
    /// An attempt has been made to call a dll function that doesn't exist.
    /// This should be unreachable.
    ///
    public static final int REN_CDllCollection_ExecuteFunction_Address = 2009;

    ///
    /// An attempt has been made to call a dll function but the program
    /// contains a problem somehow.
    ///
    public static final int REN_CDllCollection_ExecuteFunction_Unexpect = 2010;

    ///
    /// The resource module for the rimu part manager couldnt be loaded.
    ///
    public static final int REN_CDllCollection_GetModule_Load = 2011;

    ///
    /// A software or data type defect was found in evaluating
    /// a binary boolean operator.
    ///
    public static final int REN_RimuExpression_evalBoolean = 2012;

    ///
    /// A software or data type defect was found in evaluating
    /// a binary integer operator.
    ///
    public static final int REN_RimuExpression_evalInt = 2013;

    ///
    /// A software or data type defect was found in evaluating
    /// a binary double operator.
    ///
    public static final int REN_RimuExpression_evalDouble = 2014;

    ///
    /// A software or data type defect was found in evaluating
    /// a binary string operator.
    ///
    public static final int REN_RimuExpression_evalString = 2015;

    ///
    /// A defect in the procedure management caused the function to
    /// be deleted.
    ///
    public static final int REN_RimuFunction_execute = 2016;

    ///
    /// The index value on an indicated collection was not an integer.
    ///
    public static final int REN_RimuIndexedCollection_getReferent = 2017;

    ///
    /// A software defect was found in getting an offset context item.
    ///
    public static final int REN_RimuOffsetContext_getReferent = 2018;

    ///
    /// A software defect was found in getting an offset context item.
    ///
    public static final int REN_RimuOffsetContext_getReferentInt = 2019;

    ///
    /// A software or data type defect was found in reading a type formally
    /// applied to a variable.
    ///
    public static final int REN_RimuPathExpression_ReadType = 2020;

    ///
    /// A procedure has been allowed to nest with no hope of
    /// exiting in a reasonable manner.
    ///
    public static final int REN_RimuProcedure_execute_Size = 2021;

    ///
    /// A procedure has been allowed to nest with no hope of
    /// exiting in a reasonable manner.
    ///
    public static final int REN_RimuProcedure_execute_Depth = 2022;

    public static final int REN_Rimu_execute_NoDecl = 2023;

    public static final int REN_Rimu_execute_NoProc = 2024;

    ///
    /// The double accuracy value is less than one.  This would not
    /// make sense.
    ///
    public static final int REN_Rimu_SetDoubleAccuracy = 2025;

    ///
    /// The types of the items compared on operator less were not the
    /// same.
    ///
    public static final int REN_RimuValueObject_LessThan_DiffType = 2026;

    ///
    /// The types of the items compared on operator less were not the
    /// same.
    ///
    public static final int REN_RimuValueObject_LessThan_Invalid = 2027;

    ///
    /// The types of the items compared on operator equals were not the
    /// same.
    ///
    public static final int REN_RimuValueObject_Equals_DiffType = 2028;

    ///
    /// The types of the items compared on operator equals were not the
    /// same.
    ///
    public static final int REN_RimuValueObject_Equals_Invalid = 2029;

    ///
    /// An invalid statement type was requested for execution.
    ///
    public static final int REN_RimuStatements_execute = 2030;

    ///
    /// A software defect was found in getting an offset target context item.
    ///
    public static final int REN_RimuTargetOffsetContext_getReferent = 2031;

    ///
    /// A software or data type defect was found in evaluating an indexed
    /// target message set reference.  In the typical case, the index
    /// expression did not evaluate to an integer.
    ///
    public static final int REN_RimuIndexExpression_getReferent = 2032;

    ///
    /// A software defect was found in evaluating a lookup string from
    /// its constituent path expressions.  In the typical case, the path
    /// expressions did not evaluate to string values.
    ///
    public static final int REN_RimuExternalFunctionCall_getReferent = 2033;

    ///
    /// A software defect was found in determining the number of nested
    /// collections expanded by a lookup statement.
    ///
    public static final int REN_RimuExternalCallOverCollections_executeProcedure = 2034;

    ///
    /// The var name in a lookup procedure must be a scalar target var
    /// reference, /Target[1]/VarName.
    ///
    public static final int REN_RimuExternalProcedureCall_getReferent = 2035;

    ///
    /// An internal software error was found in computing the next local variable
    /// number.
    ///
    public static final int REN_RimuLocalStmt_execute = 2036;

    ///
    /// An internal software error was found in computing the next global variable
    /// number.
    ///
    public static final int REN_RimuGlobalStmt_init = 2037;

    ///
    /// An internal software error was found in working with the standard
    /// variable collection definition.
    ///
    public static final int REN_CDllCollection_init_null = 2038;

    ///
    /// The types of the items compared on operator less, equals or
    /// greater were not of the same type.
    ///
    public static final int REN_RimuExpression_evalBinary = 2039;

    ///
    /// An internal software error was found in working with the standard
    /// variable collection definition.
    ///
    public static final int REN_RimuGlobalVariable_initialize = 2040;

    ///
    /// There is no global variable named by the indicated expression.
    ///
    public static final int REN_RimuOffsetContext_getReferent_noGlobal = 2041;

    ///
    /// There is no global variable named by the indicated expression.
    ///
    public static final int REN_RimuOffsetContext_getReferentInt_noGlobal = 2042;

    ///
    /// An internal software error was found in getting the encoding
    /// from the variable.
    ///
    public static final int REN_RimuSetEncoded_execute = 2043;

    public static final int REN_RimuSprocFunctionCall_getReferent_NoDbPcf = 2044;

    public static final int REN_RimuSprocFunctionCall_getReferent_NoSProc = 2045;

    ///
    /// An attempt was made to execute a stored procedure without
    /// selecting an open connection.
    ///
    public static final int REN_RimuSprocFunctionCall_getReferent_noconnect = 2046;

    ///
    /// An internal software error was size binding the return value.
    ///
    public static final int REN_RimuSprocFunctionCall_getReferent_nobindret = 2047;

    ///
    /// An internal software error was found while binding the parameter list
    /// to the odbc layer
    ///
    public static final int REN_RimuSprocFunctionCall_getReferent_nobindpara = 2048;

    ///
    /// An internal software error was found while executing the stored
    /// proc in RIMU.  THe setup calls tested OK.
    ///
    public static final int REN_RimuSprocFunctionCall_getReferent_execute = 2049;

    ///
    /// An internal software error was found while executing the stored
    /// proc in RIMU.
    ///
    public static final int REN_RimuSprocFunctionCall_getReferent_noalloc = 2050;

    ///
    /// In binding a null variable, a non-well-typed object was refound
    ///
    public static final int REN_RimuSprocFunctionCall_BindParameter_CantNullify = 2051;

    ///
    /// An unknown datatype index could not be converted to a value type.
    ///
    public static final int REN_RimuValueObject_ConvertTypeEnum = 2052;

    ///
    /// Although the rimu system returned good status, the mapping
    /// system stopped iterating.
    ///
    public static final int REN_Mapping_Stopped = 2053;

    ///
    /// An internal software error was found in getting an item from
    /// the collection.
    ///
    public static final int REN_RimuStatements_execute_com = 2053;

    ///
    /// An internal software error was found in accessing a record in
    /// a structure collection.
    ///
    public static final int REN_RimuStructContext_getReferentInt = 2054;

    ///
    /// An internal software error was found in accessing a record in
    /// a structure collection.
    ///
    public static final int REN_RimuStructContext_getReferent = 2055;

    ///
    /// An internal software error was found in getting the encoded
    /// value object for the collection.
    ///
    public static final int REN_RimuStructContext_getEncodedValue = 2056;

    ///
    /// An internal software error was found in accessing an element in
    /// an array structure collection.
    ///
    public static final int REN_RimuArrayCollection_getReferentInt = 2057;

    ///
    /// An internal software error was found in getting the encoded
    /// value object for the collection.
    ///
    public static final int REN_RimuArrayCollection_getEncodedValue = 2058;

    ///
    /// An internal software error was found in locating bound position
    /// disc.
    ///
    public static final int REN_RimuVariantContext_getReferent = 2059;

    ///
    /// An internal software error was found in locating bound position
    /// disc.
    ///
    public static final int REN_RimuVariantContext_getReferentInt = 2060;

    ///
    /// An internal software error was found in getting the encoded
    /// value object for an item in the collection.
    ///
    public static final int REN_RimuVariantContext_getEncodedValue = 2061;

    ///
    /// An attempt to read a global variable failed because the
    /// name specified no global.
    ///
    public static final int REN_RimuGlobalsCollection_variableNotFound = 2062;

    ///
    /// An attempt to read a global variable failed because the
    /// named global was not a non-collection variable.
    ///
    public static final int REN_RimuGlobalsCollection_variableNotPrimitive = 2063;

    ///
    /// A an external function call was specified which called a
    /// target initial variable or structure.
    ///
    public static final int REN_RimuExternalFunctionCallStmt_execute = 2067;

    ///
    /// The regular expression evaluator did not successful compile the regular expression.
    ///
    public static final int REN_StdFunctions_RegExpCompileFailed = 2068;

    ///
    /// The index of an item to remove is below the valid range.
    ///
    public static final int REN_RimuRemoveItem_indexTooLow = 2075;
    ///
    /// The index of an item to remove is above the valid range.
    ///
    public static final int REN_RimuRemoveItem_indexTooHigh = 2076;
    ///
    /// Removing an item is not supported for this collection.
    ///
    public static final int REN_RimuRemoveItem_unsupported = 2077;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympIndexedCollection_getReferent_IndexLo = 2500;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympIndexedCollection_getReferent_IndexHi = 2501;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympIndexedCollection_setReferent = 2502;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympOffsetContext_getReferent = 2503;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympOffsetContext_setReferent = 2504;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympOffsetContext_getReferentInt = 2505;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympOffsetContext_setReferentInt = 2506;

    ///
    /// An index with high value less than low value was specified with a colon.
    ///
    public static final int REN_SympTargetOffsetContext_getReferent = 2507;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_RqdChldColl = 2508;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_OptChldColl = 2509;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_RqdChld = 2510;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_OptChld = 2511;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympIndexedCollection_getReferent_ChldColl = 2512;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympIndexedCollection_getReferent_ChldComp = 2513;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_IntRqdChld = 2514;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_IntOptChld = 2515;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_IntRqdChldColl = 2516;

    ///
    /// Pattern: Child collection
    ///
    public static final int REN_SympOffsetContext_getReferent_IntOptChldColl = 2517;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympOffsetContext_optionalFieldExists = 2518;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympOffsetContext_ContextMonikerEnum_nextElement = 2519;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympMsgSetChild_getReferent = 2550;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympMsgSetChild_getReferent_Int = 2551;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympTargetIndexedCollection_getReferent = 2552;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympTargetMsgSetChild_getReferent_Int = 2553;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympTargetMsgSetChild_getReferent_NameSet = 2554;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympTargetMsgSetChild_getReferent_NoAppend = 2555;

    ///
    /// Sym optionalFieldExists defect
    ///
    public static final int REN_SympTargetMsgSetChild_setReferent = 2556;

    ///
    /// Sym optionalFieldExists defect - ArrayContext
    ///
    public static final int REN_SympArrayContext_getReferent = 2557;

    ///
    /// Sym optionalFieldExists defect - ArrayContext
    ///
    public static final int REN_SympArrayContext_optionalFieldExists = 2559;

    ///
    /// Sym optionalFieldExists defect - Array nextElement
    ///
    public static final int REN_SympArrayOffsetContext_ContextMonikerEnum_nextElement = 2560;

    ///
    /// Sym target index collection constraint
    ///
    public static final int REN_SympTargetIndexCollection_RemoveAt_IndexLow = 2561;

    ///
    /// Sym target index collection constraint
    ///
    public static final int REN_SympTargetIndexCollection_RemoveAt_IndexHigh = 2562;


    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLEmptyContext_AddItem_Empty = 2750;


    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLEmptyContext_AddItem_RqdAtr = 2751;


    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLEmptyContext_AddItem_OptAtr = 2752;


    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLIndexedCollection_getReferent_IndexLo = 2753;


    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLIndexedCollection_getReferent_IndexHi = 2754;


    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLCollectionImpl_setReferent = 2755;

    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLSourceInterface_GetNode_IndexLo = 2756;

    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLSourceInterface_GetNode_IndexHi = 2757;

    ///
    /// Constraints on collection accesses from source document
    ///
    public static final int REN_XMLSourceInterface_GetNode_IndexHi2 = 2758;

    ///
    /// XML optionalFieldExists defect
    ///
    public static final int REN_XMLOffsetContext_optionalFieldExists = 2759;

    ///
    /// Record collection size defect
    ///
    public static final int REN_XMLOffsetContext_size = 2760;


    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_NodeNull = 2761;


    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_UnkChild = 2762;


    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_RqdAtr = 2763;

    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_OptAtr = 2764;

    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_NoParse = 2765;


    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_OptFld = 2766;


    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLOffsetContext_AddItem_RqdFld = 2767;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_NoParse2 = 2768;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_NoParse3 = 2769;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_NoParse4 = 2770;



    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_Variant = 2771;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_Default = 2772;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetImpl_setReferent = 2773;

    /// XMLOffsetImpl_getReferent
    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetImpl_getReferent = 2774;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetImpl_setReferent2 = 2775;


    ///
    /// NULL pointer to document
    ///
    public static final int REN_XMLSourceDoc = 2780;

    ///
    /// Anchor XML value replacement - cant cast type
    ///
    public static final int REN_XMLEmptyValue_setReferentValue = 2781;

    ///
    /// Anchor XML value replacement - variant type not found
    ///
    public static final int REN_XMLEmptyValue_setReferentValue2 = 2782;

    ///
    /// Anchor XML value replacement - variant type not found
    ///
    public static final int REN_XMLEmptyValue_setReferentValue3 = 2783;

    ///
    /// Anchor XML value replacement - variant type not found
    ///
    public static final int REN_XMLEmptyValue_setReferentValue4 = 2784;

    ///
    /// getReferent with repeat groups couldn't parse parent
    ///
    public static final int REN_XMLSeqRptGrpCollection_getReferent_Parsed = 2785;

    ///
    /// getReferent with repeat groups - couldn't index to collection
    ///
    public static final int REN_XMLSeqRptGrpCollection_getReferent_IndexLo = 2786;

    ///
    /// getReferent with repeat groups - couldn't index to collection
    ///
    public static final int REN_XMLSeqRptGrpCollection_getReferent_IndexHi = 2787;

    ///
    /// AddItem with document defects
    ///
    public static final int REN_XMLTargetCollectionImpl_AddItem = 2788;

    ///
    /// Document load failed
    ///
    public static final int REN_XMLTargetDoc_Load = 2789;

    ///
    /// document Targets doc type not found
    ///
    public static final int REN_XMLTargetDoc_TypeDoc = 2790;

    ///
    /// Target collection get item index defect
    ///
    public static final int REN_XMLTargetIndexedCollection_GetCollectionItem = 2791;

    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLTargetOffsetContext_AddItem_NodeNull = 2792;

    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLTargetOffsetContext_AddItem_UnkChild = 2793;

    ///
    /// Turning an empty element into nonempty internally
    ///
    public static final int REN_XMLTargetOffsetContext_AddItem_Internal = 2794;

    ///
    /// Turning an empty element into nonempty internally
    ///
    public static final int REN_XMLTargetOffsetContext_AddItem_InternalVariant = 2795;

    ///
    /// Turning an empty element into nonempty with internal standard variant item
    ///
    public static final int REN_XMLTargetOffsetContext_AddItem_TargetMoniker = 2796;

    ///
    /// Target offset optional field exists
    ///
    public static final int REN_XMLTargetOffsetImpl_optionalFieldExists = 2797;

    ///
    /// Target sequential repeat group index collection get item
    ///
    public static final int REN_XMLTargetSeqRptGrpCollection_GetCollectionItem = 2798;

    ///
    /// Target sequential repeat group index collection get item
    ///
    public static final int REN_XMLTargetVariantCollection_GetCollectionItem = 2799;

    ///
    /// Target sequential repeat group index collection get item
    ///
    public static final int REN_XMLTargetVariantContext_AddItem = 2800;

    ///
    /// getReferent with repeat groups couldn't parse parent
    ///
    public static final int REN_XMLVariantCollection_getReferent_IndexHi = 2801;

    ///
    /// getReferent with repeat groups couldn't parse parent
    ///
    public static final int REN_XMLVariantCollection_getReferent_IndexLo = 2802;

    ///
    /// Turning an empty element into nonempty - missing optional attribute
    ///
    public static final int REN_XMLVariantContext_optionalFieldExists = 2803;

    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_NodeNull = 2804;

    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_Details = 2805;

    ///
    /// Turning an empty element into nonempty - missing required attribute
    ///
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_Variant = 2806;


    ///
    /// Turning an empty element into nonempty - cant parse collection
    ///
    public static final int REN_XMLVariantContext_CreateRetval_ParseColl = 2807;


    ///
    /// Turning an empty element into nonempty - default type not found
    ///
    public static final int REN_XMLVariantContext_CreateRetval_Default = 2808;


    ///
    /// Turning an empty element into nonempty - default type not found
    ///
    public static final int REN_XMLVariantContext_CheckGroups = 2809;

    ///
    /// Record collection size defect
    ///
    public static final int REN_XMLVariantContext_size = 2810;


    ///
    /// Turning an empty element into nonempty - couldn't parse child
    ///
    public static final int REN_XMLOffsetContext_AddItem_NoParse5 = 2811;

    public RimuError(final int lErrorNum, final String szMessage)
    {
        m_lErrorNum = lErrorNum;
        m_message = szMessage;
    }

    public RimuError(final int lErrorNum, final String szMessage, final int eSeverity)
    {
        m_eSeverity = eSeverity;
        m_lErrorNum = lErrorNum;
        m_message = szMessage;
    }

    ///
    /// The severity precedes the error string to make paste easier
    ///
    public RimuError(final int lErrorNum, final int eSeverity, final String szMessage)
    {
        m_eSeverity = eSeverity;
        m_lErrorNum = lErrorNum;
        m_message = szMessage;
    }

    ///
    /// Obtains the error message string.
    ///
    public final String getMessage()
    {
        return m_message;
    }

    ///
    /// Obtains the error severity as an enum ErrorSeverity value.
    ///
    public final int getSeverity()
    {
        return m_eSeverity;
    }

    ///
    /// Obtains the error number.
    ///
    public final int getErrorNum()
    {
        return m_lErrorNum;
    }

    public final void prefixMessage(String szMessage)
    {
        m_message = szMessage + "; " + m_message;
    }
}
