package com.aldazo.mapper;

public final class Error
{
    //
    //  ... Enum for error types ...
    //
    /**
     * @field ET_DEFINITION
     * @doc document level
     * @element ET_DEFINITION |  Problem with the definition (PCF) file or incorrect use of API
     */
    public static final int ET_DEFINITION = 0;

    /**
     * @field ET_PCF
     * @doc document level
     * @element ET_PCF |  Problem parsing definition (PCF) file
     */
    public static final int ET_PCF = 1;

    /**
     * @field ET_INPUT
     * @doc document level
     * @element ET_INPUT |  Problem parsing input document
     */
    public static final int ET_INPUT = 2;

    /**
     * @field ET_MAP
     * @doc document level
     * @element ET_MAP |  Generic mapping error
     */
    public static final int ET_MAP = 3;

    /**
     * @field ET_OUTPUT
     * @doc document level
     * @element ET_OUTPUT |  Problem building output
     */
    public static final int ET_OUTPUT = 4;

    //
    //  ... Enum for severity ...
    //
    /**
     * @field ES_WARNING
     * @doc document level
     * @element ES_WARNING |  Warning, mapping and parsing will continue
     */
    public static final int ES_WARNING = 0;

    /**
     * @field ES_ERROR
     * @doc document level
     * @element ES_ERROR |  Error, fatal unless no stopping on error flag is set, in which case parsing will continue
     */
    public static final int ES_ERROR   = 1;

    /**
     * @field ES_FATAL
     * @doc document level
     * @element ES_FATAL |  Fatal error, parsing and mapping will stop
     */
    public static final int ES_FATAL   = 2;

  //member data
	private String				sDescription;
	private String				sSource;
	private int				eType;
	private int				eSeverity;
	private int                 lErrNumber;

	public Error (String sDescription, String sSource, int eType, int eSeverity, int lErrNumber)
	{
		this.sDescription	= sDescription;
		this.sSource		= sSource;
		this.eType			= eType;
		this.eSeverity		= eSeverity;
		this.lErrNumber		= lErrNumber;
	}

	public final void AppendSource ( final String sExtraSource )
	{
		if (sSource.length() != 0)
			sSource += " [" + sExtraSource + "]";
		else
			sSource += "[" + sExtraSource + "]";
	}

    /** Get error type **/
    public final int GetErrorType ()
    {
        return (eType);
    }

    /** Get serverity level **/
    public final int GetSeverityLevel ()
    {
        return (eSeverity);
    }

    /** Get Error Description **/
    public final String GetDescription ()
    {
        return sDescription;
    }

    /** Get Error Source **/
    public final String GetSource ()
    {
        return sSource;
    }

    /** Get Error Number **/
    public final int GetErrorNumber ()
    {
        return (lErrNumber);
    }

   /** @doc    EXTERNAL
	@enum	RIMU_ERR
	@desc	Enums for Rimu Error Messages
    @access public*/
//------------------
 // Parser errors
 //------------------
    //
    //  ... General errors ...
    //
    /**
    * @field REN_Unexpected
    * @element EN_UNKNOWN | Unexpected error
    */
    public static final int EN_GENERAL_FIRST       = 1001;
    public static final int EN_UNKNOWN             = 1001;

    /**
    * @field REN_RimuLoad_Failed
    * @element EN_RIMU_LOAD_FAIL | Cannot load Rimu mapping expression
    */
    public static final int EN_RIMU_LOAD_FAIL	   = 1002;

    /**
    * @field REN_DataResult_GetSourcePCF
    * @element EN_GET_SPCF | Source PCF has not been loaded
    */
    public static final int EN_GET_SPCF		= 1003;

    /**
    * @field REN_DataResult_GetTargetPCF
    * @element EN_GET_TPCF | Target PCF has not been loaded
    */
    public static final int EN_GET_TPCF		= 1004;

    /**
    * @field REN_Rimu_ExecuteFailed
    * @element EN_UNKNOWN_MAP_TYPE | Unknown mapping type specified in call to Rimu :: execute
    */
    public static final int EN_UNKNOWN_MAP_TYPE	      = 1005;

    /**
    * @field REN_Rimu_ExecuteFailed
    * @element EN_NO_CONTEXT | Unknown mapping type specified in call to Rimu :: execute
    */
    public static final int EN_NO_CONTEXT	      = 1006;

    /**
    * @field REN_XmlSourceDoc_Load
    * @element EN_NO_INPUT_PCF | Input PCF cannot be opened
    */
    public static final int EN_NO_INPUT_PCF		= 1007;

    /**
    * @field REN_InvalidArg
    * @element EN_INVALIDARG | Invalid argument to function
    */
    public static final int EN_INVALIDARG		  = 1008;

    /**
    * @element EN_FILE_NOT_FOUND | File not found
    */
    public static final int EN_FILE_NOT_FOUND	      = 1009;

    /**
    * @field REN_XML_InitRIDoc_NoSRC
    * @element EN_NO_INPUT_PCF_RI | Cannot access RI Input PCF
    */
    public static final int EN_NO_INPUT_PCF_RI	   = 1010;

    /**
    * @element EN_FILE_NOT_FOUND_RI | Invalid RI file specified in PCF
    */
    public static final int EN_FILE_NOT_FOUND_RI	    = 1011;

    /**
    * @field REN_InvalidDefinition
    * @element EN_DEFINITION_NOT_LOADED | Definition has not been loaded
    */
    public static final int EN_DEFINITION_NOT_LOADED = 1012;

    /**
    * @field REN_RmiuCInterface_GetVarType
    * @element EN_INCORRECT_VARTYPE_FOR_OPTION | Unexpected variable type passed A SetOption or GetOption call
    */
    public static final int EN_INCORRECT_VARTYPE_FOR_OPTION = 1013;

    /**
    * @field REN_RmiuCInterface_GetOption
    * @element EN_UNKOWN_OPTION | Unknown option passed to SetOption or GetOption call
    */
    public static final int EN_UNKOWN_OPTION = 1014;

    /**
    * @element EN_INVALID_FILE | Invalid file passed to LoadIfResourceFile call
    */
    public static final int EN_INVALID_FILE = 1050;

    /**
    * @element EN_NO_COINIT | Called CoInitialize returned unexpected value
    */
    public static final int EN_NO_COINIT = 1051;

    /**
    * @element EN_NO_MSXML | Call to CoCreateInstance for MSXML failed
    */
    public static final int EN_NO_MSXML = 1052;

    /**
    * @element EN_NO_IN_DIR | Input Directory does not exist
    */
    public static final int EN_NO_IN_DIR = 1053;

    /**
    * @element EN_NO_OUT_DIR | Output Directory does not exist
    */
    public static final int EN_NO_OUT_DIR = 1054;

    /**
    * @element EN_SEARCH_FAIL | File search failed
    */
    public static final int EN_SEARCH_FAIL = 1055;

    /**
    * @field REN_License_InvalidKey
    * @element EN_INVALID_KEY | Registry Key is invalid
    */
    public static final int EN_INVALID_KEY = 1100;

    //Encoding errors

    /**
    * @field REN_EncodingScheme_InvalidNumberSet
    * @element EN_ENC_SET_INVALID | Invalid number of encoding schemes defined in definition file. Only 1 allowed
    */
    public static final int EN_ENC_SET_INVALID              = 1150;
    public static final int EN_ENC_UNRECOGNISED_XML         = 1151;
    public static final int EN_ENC_SYMP_NO_SUPPORT          = 1152;
    public static final int EN_ENC_NO_ENC_OUT_WITH_IN       = 1154;
    public static final int EN_NO_OUTPUT_MSG                = 1160;

    //
    //  ... Rimu Runtime Errors (generic / does not have a specific error message for the error) ...
    //
    /**
    * @field REN_Unexpected
    * @element REN_Unexpected | RIMU UNEXPECTED error
    */
    public static final int REN_Unexpected	                = 3999;

    //
    //  ... Rimu Runtime Errors (system RUNTIME related error ...
    //
    /**
    * @field REN_RimuCallOverCollections_NextSourceExpression
    * @element REN_RimuCallOverCollections_NextSourceExpression | NULL source expression read
    */
    public static final int REN_RimuCallOverCollections_NextSourceExpression				  	= 2000;

    /**
    * @field REN_RimuCaseHashedStmt_execute
    * @element REN_RimuCaseHashedStmt_execute | Unexpected case expression result on evaluation
    */
    public static final int REN_RimuCaseHashedStmt_execute				                     	= 2001;

    /**
    * @field REN_RimuCollectionSelectExpression_evaluate
    * @element REN_RimuCollectionSelectExpression_evaluate | Inconsistent types searching for unique
    */
    public static final int REN_RimuCollectionSelectExpression_evaluate				           	= 2002;

    /**
    * @field REN_SDllDetails_EnumNames
    * @element REN_SDllDetails_EnumNames | Failed to get enum names
    */
    public static final int REN_SDllDetails_EnumNames				                           	= 2003;

    /**
    * @field REN_SDllDetails_FindEnumNames
    * @element REN_SDllDetails_FindEnumNames | Failed to find enums names stucture
    */
    public static final int REN_SDllDetails_FindEnumNames				                       	= 2004;

    /**
    * @field REN_CDllCollection_ExecuteProcedure_Details
    * @element REN_CDllCollection_ExecuteProcedure_Details | Failed on read aggregate details
    */
    public static final int REN_CDllCollection_ExecuteProcedure_Details				       	= 2005;

    /**
    * @field REN_CDllCollection_ExecuteProcedure_Address
    * @element REN_CDllCollection_ExecuteProcedure_Address | Failed on getAddress
    */
    public static final int REN_CDllCollection_ExecuteProcedure_Address				           	= 2006;

    /**
    * @field REN_CDllCollection_ExecuteProcedure_Unexpect
    * @element REN_CDllCollection_ExecuteProcedure_Unexpect | Unexpected type
    */
    public static final int REN_CDllCollection_ExecuteProcedure_Unexpect			           	= 2007;

    /**
    * @field REN_CDllCollection_ExecuteFunction_Details
    * @element REN_CDllCollection_ExecuteFunction_Details | Failed on read aggregate details
    */
    public static final int REN_CDllCollection_ExecuteFunction_Details				           	= 2008;

    /**
    * @field REN_CDllCollection_ExecuteFunction_Address
    * @element REN_CDllCollection_ExecuteFunction_Address | Failed on getAddress
    */
    public static final int REN_CDllCollection_ExecuteFunction_Address				           	= 2009;

    /**
    * @field REN_CDllCollection_ExecuteFunction_Unexpect
    * @element REN_CDllCollection_ExecuteFunction_Unexpect | Unexpected type
    */
    public static final int REN_CDllCollection_ExecuteFunction_Unexpect			           		= 2010;

    /**
    * @field REN_CDllCollection_GetModule_Load
    * @element REN_CDllCollection_GetModule_Load | Failed to load module
    */
    public static final int REN_CDllCollection_GetModule_Load				                   	= 2011;

    /**
    * @field REN_RimuExpression_evalBoolean
    * @element REN_RimuExpression_evalBoolean | Expression not suitable for coersion to boolean
    */
    public static final int REN_RimuExpression_evalBoolean				                       	= 2012;

    /**
    * @field REN_RimuExpression_evalInt
    * @element REN_RimuExpression_evalInt | Expression not suitable for coersion to integer
    */
    public static final int REN_RimuExpression_evalInt				                           	= 2013;

    /**
    * @field REN_RimuExpression_evalDouble
    * @element REN_RimuExpression_evalDouble | Expression not suitable for coersion to double
    */
    public static final int REN_RimuExpression_evalDouble				                       	= 2014;

    /**
    * @field REN_RimuExpression_evalString
    * @element REN_RimuExpression_evalString | Expression not suitable for coersion to string
    */
    public static final int REN_RimuExpression_evalString				                       	= 2015;

    /**
    * @field REN_RimuFunction_execute
    * @element REN_RimuFunction_execute | Failed to get context for return variable
    */
    public static final int REN_RimuFunction_execute				                           	= 2016;

    /**
    * @field REN_RimuIndexedCollection_getReferent
    * @element REN_RimuIndexedCollection_getReferent | Index expression not readable as integer
    */
    public static final int REN_RimuIndexedCollection_getReferent				                   	= 2017;

    /**
    * @field REN_RimuOffsetContext_getReferent
    * @element REN_RimuOffsetContext_getReferent | Could not resolve field name to offset
    */
    public static final int REN_RimuOffsetContext_getReferent				                   	= 2018;

    /**
    * @field REN_RimuOffsetContext_getReferentInt
    * @element REN_RimuOffsetContext_getReferentInt | Could not resolve field name to offset
    */
    public static final int REN_RimuOffsetContext_getReferentInt				                   	= 2019;

    /**
    * @field REN_RimuPathExpression_ReadType
    * @element REN_RimuPathExpression_ReadType | Failed to read type of path
    */
    public static final int REN_RimuPathExpression_ReadType				                       	= 2020;

    /**
    * @field REN_RimuProcedure_execute_Size
    * @element REN_RimuProcedure_execute_Size | Too many actuals for formal parameters of user defined procedure
    */
    public static final int REN_RimuProcedure_execute_Size				                       	= 2021;

    /**
    * @field REN_RimuProcedure_execute_Depth
    * @element REN_RimuProcedure_execute_Depth | Max call stack depth exceeded
    */
    public static final int REN_RimuProcedure_execute_Depth				                       	= 2022;

    /**
    * @field REN_Rimu_execute_NoDecl
    * @element REN_Rimu_execute_NoDecl | Could not find global variable for update
    */
    public static final int REN_Rimu_execute_NoDecl				                           	= 2023;

    /**
    * @field REN_Rimu_execute_NoProc
    * @element REN_Rimu_execute_NoProc | Could not find top level procedure for execution
    */
    public static final int REN_Rimu_execute_NoProc				                           	= 2024;

    /**
    * @field REN_Rimu_SetDoubleAccuracy
    * @element REN_Rimu_SetDoubleAccuracy | Accuracy must be between in range 1 - 15 significant figures
    */
    public static final int REN_Rimu_SetDoubleAccuracy					                   	= 2025;

    /**
    * @field REN_RimuValueObject_LessThan_DiffType
    * @element REN_RimuValueObject_LessThan_DiffType | Comparison operation called on non-comparable items
    */
    public static final int REN_RimuValueObject_LessThan_DiffType			                   	= 2026;

    /**
    * @field REN_RimuValueObject_LessThan_Invalid
    * @element REN_RimuValueObject_LessThan_Invalid | Compairson operation called on invalid object
    */
    public static final int REN_RimuValueObject_LessThan_Invalid			                   	= 2027;

    /**
    * @field REN_RimuValueObject_Equals_DiffType
    * @element REN_RimuValueObject_Equals_DiffType | Equals operation called on non-comparable items
    */
    public static final int REN_RimuValueObject_Equals_DiffType			                       	= 2028;

    /**
    * @field REN_RimuValueObject_Equals_Invalid
    * @element REN_RimuValueObject_Equals_Invalid | Equals operation called on invalid object
    */
    public static final int REN_RimuValueObject_Equals_Invalid				                   	= 2029;

    /**
    * @field REN_RimuStatements_execute
    * @element REN_RimuStatements_execute | Unknown statement encountered during runtime
    */
    public static final int REN_RimuStatements_execute				                           	= 2030;

    /**
    * @field REN_RimuTargetOffsetContext_getReferent
    * @element REN_RimuTargetOffsetContext_getReferent | Failure to resolve offset context
    */
    public static final int REN_RimuTargetOffsetContext_getReferent		                   	= 2031;

    /**
    * @field REN_RimuIndexExpression_getReferent
    * @element REN_RimuIndexExpression_getReferent | Index out of range error
    */
    public static final int REN_RimuIndexExpression_getReferent			                       	= 2032;

    /**
    * @field REN_RimuExternalFunctionCall_getReferent
    * @element REN_RimuExternalFunctionCall_getReferent | Too many formal parameters in external call
    */
    public static final int REN_RimuExternalFunctionCall_getReferent		                   	= 2033;

    /**
    * @field REN_RimuExternalCallOverCollections_executeProcedure
    * @element REN_RimuExternalCallOverCollections_executeProcedure | Failed to retrieve has values for external method call over collection
    */
    public static final int REN_RimuExternalCallOverCollections_executeProcedure			   	= 2034;

    /**
    * @field REN_RimuExternalProcedureCall_getReferent
    * @element REN_RimuExternalProcedureCall_getReferent | Too many formal parameters in external call
    */
    public static final int REN_RimuExternalProcedureCall_getReferent			               	= 2035;

    /**
    * @field REN_RimuLocalStmt_execute
    * @element REN_RimuLocalStmt_execute | Warning, local variable not declared
    */
    public static final int REN_RimuLocalStmt_execute				                           	= 2036;

    /**
    * @field REN_RimuGlobalStmt_init
    * @element REN_RimuGlobalStmt_init | Failed to get variant object from global context for variant population
    */
    public static final int REN_RimuGlobalStmt_init				                               	= 2037;

    /**
    * @field REN_CDllCollection_init_null
    * @element REN_CDllCollection_init_null | Failed to get enums for call over collections declaration
    */
    public static final int REN_CDllCollection_init_null				                       	= 2038;

    /**
    * @field REN_RimuExpression_evalBinary
    * @element REN_RimuExpression_evalBinary | Invalid types for binary expression
    */
    public static final int REN_RimuExpression_evalBinary				                       	= 2039;

    /**
    * @field REN_RimuGlobalVariable_initialize
    * @element REN_RimuGlobalVariable_initialize | Failed to get variant object from global context for variant population
    */
    public static final int REN_RimuGlobalVariable_initialize				                   	= 2040;

    /**
    * @field REN_RimuOffsetContext_getReferent_noGlobal
    * @element REN_RimuOffsetContext_getReferent_noGlobal | Could not resolve field name to offset (no global context)
    */
    public static final int REN_RimuOffsetContext_getReferent_noGlobal				           	= 2041;

    /**
    * @field REN_RimuOffsetContext_getReferentInt_noGlobal
    * @element REN_RimuOffsetContext_getReferentInt_noGlobal | Could not resolve field name to offset (no global context)
    */
    public static final int REN_RimuOffsetContext_getReferentInt_noGlobal			           	= 2042;

    /**
    * @field REN_RimuSetEncoded_execute
    * @element REN_RimuSetEncoded_execute | Cannot set Encoding Scheme to SYMPHONIA
    */
    public static final int REN_RimuSetEncoded_execute				                           	= 2043;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_NoDbPcf
    * @element REN_RimuSprocFunctionCall_getReferent_NoDbPcf | No DB PCF
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_NoDbPcf			           	= 2044;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_NoSProc
    * @element REN_RimuSprocFunctionCall_getReferent_NoSProc | SProc Function definition not found in DB PCF
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_NoSProc			           	= 2045;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_noconnect
    * @element REN_RimuSprocFunctionCall_getReferent_noconnect | Failed to connect to database using connect string
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_noconnect			           	= 2046;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_nobindret
    * @element REN_RimuSprocFunctionCall_getReferent_nobindret | Could not bind return value to SQL statement
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_nobindret			           	= 2047;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_nobindpara
    * @element REN_RimuSprocFunctionCall_getReferent_nobindpara | Could not bind parameter to SQL statement
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_nobindpara			       	= 2048;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_execute
    * @element REN_RimuSprocFunctionCall_getReferent_execute | Could not execute SQL statement
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_execute				       	= 2049;

    /**
    * @field REN_RimuSprocFunctionCall_getReferent_noalloc
    * @element REN_RimuSprocFunctionCall_getReferent_noalloc | Could not alloc SQL statement
    */
    public static final int REN_RimuSprocFunctionCall_getReferent_noalloc				       	= 2050;

    /**
    * @field REN_RimuSprocFunctionCall_BindParameter_CantNullify
    * @element REN_RimuSprocFunctionCall_BindParameter_CantNullify | Cannot nullify parameter
    */
    public static final int REN_RimuSprocFunctionCall_BindParameter_CantNullify				   	= 2051;

    /**
    * @field REN_RimuValueObject_ConvertTypeEnum
    * @element REN_RimuValueObject_ConvertTypeEnum | Error in converting to type enum
    */
    public static final int REN_RimuValueObject_ConvertTypeEnum				                  	= 2052;

    /**
    * @field REN_Mapping_Stopped
    * @element REN_Mapping_Stopped | Returns the error code returned when mapping is stopped (e.g. XSL:Messages throws a fatal error)
    */
    public static final int REN_Mapping_Stopped				                                   	= 2053;

    /**
    * @field REN_RimuStructContext_getReferentInt
    * @element REN_RimuStructContext_getReferentInt | Error in StructContext
    */
	public static final int REN_RimuStructContext_getReferentInt							=2054;
    /**
    * @field REN_RimuStructContext_getReferent
    * @element REN_RimuStructContext_getReferent | Error in StructContext
    */
	public static final int REN_RimuStructContext_getReferent							=2055;
    /**
    * @field REN_RimuStructContext_getEncodedValue
    * @element REN_RimuStructContext_getEncodedValue | Error in StructContext
    */
	public static final int REN_RimuStructContext_getEncodedValue							=2056;
    /**
    * @field REN_RimuArrayCollection_getReferentInt
    * @element REN_RimuArrayCollection_getReferentInt | Error in Array Collection
    */
	public static final int REN_RimuArrayCollection_getReferentInt							=2057;
    /**
    * @field REN_RimuArrayCollection_getEncodedValue
    * @element REN_RimuArrayCollection_getEncodedValue | Error in Array Collection
    */
	public static final int REN_RimuArrayCollection_getEncodedValue							=2058;
    /**
    * @field REN_RimuVariantContext_getReferent
    * @element REN_RimuVariantContext_getReferent | Error in VariantContext
    */
	public static final int REN_RimuVariantContext_getReferent							=2059;
    /**
    * @field REN_RimuVariantContext_getReferentInt
    * @element REN_RimuVariantContext_getReferentInt | Error in VariantContext
    */
	public static final int REN_RimuVariantContext_getReferentInt							=2060;
    /**
    * @field REN_RimuVariantContext_getEncodedValue
    * @element REN_RimuVariantContext_getEncodedValue | Error in VariantContext
    */
	public static final int REN_RimuVariantContext_getEncodedValue							=2061;
    /**
    * @field REN_RimuGlobalsCollection_variableNotFound
    * @element REN_RimuGlobalsCollection_variableNotFound | Variable not found in globals collection
    */
	public static final int REN_RimuGlobalsCollection_variableNotFound						=2062;
    /**
    * @field REN_RimuGlobalsCollection_variableNotPrimitive
    * @element REN_RimuGlobalsCollection_variableNotPrimitive | Global variable was expected to be a primitive object
    */
	public static final int REN_RimuGlobalsCollection_variableNotPrimitive				=2063;

    /**
    * @field REN_RimuExternalFunctionCallStmt_execute
    * @element REN_RimuExternalFunctionCallStmt_execute | Error in function call
    */
	public static final int REN_RimuExternalFunctionCallStmt_execute				        =2067;
    /**
    * @field REN_RimuStatements_execute_com
    * @element REN_RimuStatements_execute_com | Error in command
    */
    public static final int REN_RimuStatements_execute_com				                    =2053;

    /**
    * @field REN_StdFunctions_RegExpCompileFailed
    * @element REN_StdFunctions_RegExpCompileFailed | Failed to compile regular expression
    */
    public static final int REN_StdFunctions_RegExpCompileFailed                            =2068;

    /**
    * @field REN_RimuRemoveItem_indexTooLow
    * @element REN_RimuRemoveItem_indexTooLow | remove item index too low
    */
    public static final int REN_RimuRemoveItem_indexTooLow                                  =2075;

    /**
    * @field REN_RimuRemoveItem_indexTooHigh
    * @element REN_RimuRemoveItem_indexTooHigh | remove item index too high
    */
    public static final int REN_RimuRemoveItem_indexTooHigh                                 =2076;

    /**
    * @field REN_RimuRemoveItem_unsupported
    * @element REN_RimuRemoveItem_unsupported | remove Item not supported on invalid types
    */
    public static final int REN_RimuRemoveItem_unsupported                                  =2077;

//  EFS_XmlIndexedCollection/CEFS_XmlIndexedCollection
    /**
    * @field REN_SympIndexedCollection_getReferent_IndexLo
    * @element REN_SympIndexedCollection_getReferent_IndexLo | Error in IndexedCollection indexing (too low).
    */
    public static final int REN_SympIndexedCollection_getReferent_IndexLo				   	= 2500;

    /**
    * @field REN_SympIndexedCollection_getReferent_IndexHi
    * @element REN_SympIndexedCollection_getReferent_IndexHi | Error in IndexedCollection indexing (too high).
    */
    public static final int REN_SympIndexedCollection_getReferent_IndexHi				   	= 2501;
    /**
    * @field REN_SympIndexedCollection_setReferent
    * @element REN_SympIndexedCollection_setReferent | Read-only set referent attempted.
    */
    public static final int REN_SympIndexedCollection_setReferent					   	= 2502;

//  EFS_XmlOffsetContext/CEFS_XmlOffsetContext/CEFS_XmlMsgSet
    /**
    * @field REN_SympOffsetContext_getReferent
    * @element REN_SympOffsetContext_getReferent | Error getting offset context.
    */
    public static final int REN_SympOffsetContext_getReferent							= 2503;
    /**
    * @field REN_SympOffsetContext_setReferent
    * @element REN_SympOffsetContext_setReferent | Invalid set referent attempted.
    */
    public static final int REN_SympOffsetContext_setReferent							= 2504;
    /**
    * @field REN_SympOffsetContext_getReferentInt
    * @element REN_SympOffsetContext_getReferentInt | Error getting int offset context
    */
    public static final int REN_SympOffsetContext_getReferentInt							= 2505;
    /**
    * @field REN_SympOffsetContext_setReferentInt
    * @element REN_SympOffsetContext_setReferentInt | Invalid set referent attempted.
    */
    public static final int REN_SympOffsetContext_setReferentInt							= 2506;
//  EFS_TargetXmlmsgSetChild/EFS_TargetXmlmsgGroup etc/CEFS_TargetXmlMsgSetChild
    /**
    * @field REN_SympTargetOffsetContext_getReferent
    * @element REN_SympTargetOffsetContext_getReferent | Target, error getting offset context
    */
    public static final int REN_SympTargetOffsetContext_getReferent					   	= 2507;

//  EFS_XmlGrpCollection/CEFS_XmlGrpCollection
    /**
    * @field REN_SympOffsetContext_getReferent_RqdChldColl
    * @element REN_SympOffsetContext_getReferent_RqdChldColl | Failed to find a required child collection setting referent.
    */
    public static final int REN_SympOffsetContext_getReferent_RqdChldColl			  	= 2508;
    /**
    * @field REN_SympOffsetContext_getReferent_OptChldColl
    * @element REN_SympOffsetContext_getReferent_OptChldColl | Failed to find an optional child collection setting referent.
    */
    public static final int REN_SympOffsetContext_getReferent_OptChldColl			  	= 2509;
    /**
    * @field REN_SympOffsetContext_getReferent_RqdChld
    * @element REN_SympOffsetContext_getReferent_RqdChld | Failed to find a required child setting referent.
    */
    public static final int REN_SympOffsetContext_getReferent_RqdChld			  		= 2510;
    /**
    * @field REN_SympOffsetContext_getReferent_OptChld
    * @element REN_SympOffsetContext_getReferent_OptChld | Failed to find an optional child setting referent.
    */
    public static final int REN_SympOffsetContext_getReferent_OptChld			  		= 2511;

//  CEFS_XmlIndexedChildCollection
    /**
    * @field REN_SympIndexedCollection_getReferent_ChldColl
    * @element REN_SympIndexedCollection_getReferent_ChldColl | Error collection child index out of range low.
    */
    public static final int REN_SympIndexedCollection_getReferent_ChldColl			  	= 2512;
    /**
    * @field REN_SympIndexedCollection_getReferent_ChldComp
    * @element REN_SympIndexedCollection_getReferent_ChldComp | Error child composite
    */
    public static final int REN_SympIndexedCollection_getReferent_ChldComp			  	= 2513;

//  EFS_XmlSelectChild/EFS_XmlChildGrpCollection/CEFS_XmlIndexedChildCollection
    /**
    * @field REN_SympOffsetContext_getReferent_IntRqdChld
    * @element REN_SympOffsetContext_getReferent_IntRqdChld | Failed to find a required child setting referent trying int.
    */
    public static final int REN_SympOffsetContext_getReferent_IntRqdChld				 	= 2514;
    /**
    * @field REN_SympOffsetContext_getReferent_IntOptChld
    * @element REN_SympOffsetContext_getReferent_IntOptChld | Failed to find an optional child setting referent trying int.
    */
    public static final int REN_SympOffsetContext_getReferent_IntOptChld				 	= 2515;
    /**
    * @field REN_SympOffsetContext_getReferent_IntRqdChldColl
    * @element REN_SympOffsetContext_getReferent_IntRqdChldColl | Failed to find a required child collection setting referent trying int.
    */
    public static final int REN_SympOffsetContext_getReferent_IntRqdChldColl				= 2516;
    /**
    * @field REN_SympOffsetContext_getReferent_IntOptChldColl
    * @element REN_SympOffsetContext_getReferent_IntOptChldColl | Failed to find an optional child collection setting referent trying int.
    */
    public static final int REN_SympOffsetContext_getReferent_IntOptChldColl				= 2517;

    /**
    * @field REN_SympOffsetContext_optionalFieldExists
    * @element REN_SympOffsetContext_optionalFieldExists | Error in XmlGrp collection.
    */
    public static final int REN_SympOffsetContext_optionalFieldExists					= 2518;

    /**
    * @field REN_SympOffsetContext_ContextMonikerEnum_nextElement
    * @element REN_SympOffsetContext_ContextMonikerEnum_nextElement | Error in moniker enumerator next call (wrong type of command).
    */
    public static final int REN_SympOffsetContext_ContextMonikerEnum_nextElement		  	= 2519;

//  EFS_TargetXmlSetChild/EFS_TargetXmlGroup/CEFS_TargetXmlSetChild
    /**
    * @field REN_SympMsgSetChild_getReferent
    * @element REN_SympMsgSetChild_getReferent | Error getting message set child context.
    */
    public static final int REN_SympMsgSetChild_getReferent							   	=2550;
    /**
    * @field REN_SympMsgSetChild_getReferent_Int
    * @element REN_SympMsgSetChild_getReferent_Int | Error getting id set child context.
    */
    public static final int REN_SympMsgSetChild_getReferent_Int							=2551;

//  EFS_TargetXmlChildGrpCollection/CEFS_TargetXmlIndexedCollection
    /**
    * @field REN_SympTargetIndexedCollection_getReferent
    * @element REN_SympTargetIndexedCollection_getReferent | Error getting target indexed collection context.
    */
    public static final int REN_SympTargetIndexedCollection_getReferent					=2552;

//  EFS_TargetXmlGrpCollection/CEFS_TargetXmlSetChild
    /**
    * @field REN_SympTargetMsgSetChild_getReferent_Int
    * @element REN_SympTargetMsgSetChild_getReferent_Int | Error target message set child referent.
    */
    public static final int REN_SympTargetMsgSetChild_getReferent_Int					=2553;
    /**
    * @field REN_SympTargetMsgSetChild_getReferent_NameSet
    * @element REN_SympTargetMsgSetChild_getReferent_NameSet | Target message set child already set.
    */
    public static final int REN_SympTargetMsgSetChild_getReferent_NameSet				=2554;
    /**
    * @field REN_SympTargetMsgSetChild_getReferent_NoAppend
    * @element REN_SympTargetMsgSetChild_getReferent_NoAppend | Target message set child append not supported.
    */
    public static final int REN_SympTargetMsgSetChild_getReferent_NoAppend				=2555;
    /**
    * @field REN_SympTargetMsgSetChild_setReferent
    * @element REN_SympTargetMsgSetChild_setReferent | Error target message set child (bad type).
    */
    public static final int REN_SympTargetMsgSetChild_setReferent						=2556;

//  EFS_TargetXmlChildGroupCollection/CEFS_TargetArrayContext
    /**
    * @field REN_SympArrayContext_getReferent
    * @element REN_SympArrayContext_getReferent | Array, error getting offset context.
    */
    public static final int REN_SympArrayContext_getReferent							= 2557;

    /**
    * @field REN_SympArrayContext_optionalFieldExists
    * @element REN_SympArrayContext_optionalFieldExists | Array, error checking field exists.
    */
    public static final int REN_SympArrayContext_optionalFieldExists					= 2559;


//  CEFS_XmlEmptyContext
    /**
    * @field REN_XMLEmptyContext_AddItem_Empty
    * @element REN_XMLEmptyContext_AddItem_Empty | XmlEmptyContext, adding item not supported.
    */
    public static final int REN_XMLEmptyContext_AddItem_Empty							=2750;
    /**
    * @field REN_XMLEmptyContext_AddItem_RqdAtr
    * @element REN_XMLEmptyContext_AddItem_RqdAtr | XmlEmptyContext, could not find required field.
    */
    public static final int REN_XMLEmptyContext_AddItem_RqdAtr							=2751;
    /**
    * @field REN_XMLEmptyContext_AddItem_OptAtr
    * @element REN_XMLEmptyContext_AddItem_OptAtr | XmlEmptyContext, could not find optional field.
    */
    public static final int REN_XMLEmptyContext_AddItem_OptAtr							=2752;

//  CEFS_XmlIndexedCollection/CEFS_XmlIndexedEntityCollection/CEFS_XmlOneToOneIndexedCollection/CEFS_XmlDynamicIndexedCollection/CEFS_XmlCountIndexedCollection
    /**
    * @field REN_XMLIndexedCollection_getReferent_IndexLo
    * @element REN_XMLIndexedCollection_getReferent_IndexLo | Indexed collection, error getting collection item index (too low)
    */
    public static final int REN_XMLIndexedCollection_getReferent_IndexLo				=2753;
    /**
    * @field REN_XMLIndexedCollection_getReferent_IndexHi
    * @element REN_XMLIndexedCollection_getReferent_IndexHi | Indexed collection, error getting collection item index (too high)
    */
    public static final int REN_XMLIndexedCollection_getReferent_IndexHi				=2754;

//  CEFS_XmlPassthruCollection/CEFS_XmlTrimPassthruCollection
    /**
    * @field REN_XMLCollectionImpl_setReferent
    * @element REN_XMLCollectionImpl_setReferent | Passthru collection, cannot set referent (read-only).
    */
    public static final int REN_XMLCollectionImpl_setReferent							=2755;

//  CEFS_XmlSourceInterface
    /**
    * @field REN_XMLSourceInterface_GetNode_IndexLo
    * @element REN_XMLSourceInterface_GetNode_IndexLo | Error getting node (low index)
    */
    public static final int REN_XMLSourceInterface_GetNode_IndexLo						=2756;
    /**
    * @field REN_XMLSourceInterface_GetNode_IndexHi
    * @element REN_XMLSourceInterface_GetNode_IndexHi | Error getting node (high index)
    */
    public static final int REN_XMLSourceInterface_GetNode_IndexHi						=2757;
    /**
    * @field REN_XMLSourceInterface_GetNode_IndexHi2
    * @element REN_XMLSourceInterface_GetNode_IndexHi2 | Error getting node (high index)
    */
    public static final int REN_XMLSourceInterface_GetNode_IndexHi2						=2758;

//  CEFS_XmlOffsetContext/CEFS_XmlRecursiveOffsetContext
    /**
    * @field REN_XMLOffsetContext_optionalFieldExists
    * @element REN_XMLOffsetContext_optionalFieldExists | Error checking optional field exists.
    */
    public static final int REN_XMLOffsetContext_optionalFieldExists					=2759;
    /**
    * @field REN_XMLOffsetContext_size
    * @element REN_XMLOffsetContext_size | Error getting size of parsed group.
    */
    public static final int REN_XMLOffsetContext_size									=2760;
    /**
    * @field REN_XMLOffsetContext_AddItem_NodeNull
    * @element REN_XMLOffsetContext_AddItem_NodeNull | Offset context, NULL node passed.
    */
    public static final int REN_XMLOffsetContext_AddItem_NodeNull						=2761;
    /**
    * @field REN_XMLOffsetContext_AddItem_UnkChild
    * @element REN_XMLOffsetContext_AddItem_UnkChild | Offset context, add item, not a previously declared field.
    */
    public static final int REN_XMLOffsetContext_AddItem_UnkChild						=2762;
    /**
    * @field REN_XMLOffsetContext_AddItem_RqdAtr
    * @element REN_XMLOffsetContext_AddItem_RqdAtr | Offset context, declared required field not found in XML.
    */
    public static final int REN_XMLOffsetContext_AddItem_RqdAtr							=2763;
    /**
    * @field REN_XMLOffsetContext_AddItem_OptAtr
    * @element REN_XMLOffsetContext_AddItem_OptAtr | Offset context, declared optional field not found in XML.
    */
    public static final int REN_XMLOffsetContext_AddItem_OptAtr							=2764;
    /**
    * @field REN_XMLOffsetContext_AddItem_NoParse
    * @element REN_XMLOffsetContext_AddItem_NoParse | Offset context, failed to re-parse XML for detection of an entity.
    */
    public static final int REN_XMLOffsetContext_AddItem_NoParse						=2765;
    /**
    * @field REN_XMLOffsetContext_AddItem_OptFld
    * @element REN_XMLOffsetContext_AddItem_OptFld | Offset context, attribute can optionally match any declared field name.
    */
    public static final int REN_XMLOffsetContext_AddItem_OptFld							=2766;
    /**
    * @field REN_XMLOffsetContext_AddItem_RqdFld
    * @element REN_XMLOffsetContext_AddItem_RqdFld | Offset context, attribute must match one of the declared required fields.
    */
    public static final int REN_XMLOffsetContext_AddItem_RqdFld							=2767;
    /**
    * @field REN_XMLOffsetContext_AddItem_NoParse2
    * @element REN_XMLOffsetContext_AddItem_NoParse2 | Offset context, failed to re-parse XML for detection of an entity.
    */
    public static final int REN_XMLOffsetContext_AddItem_NoParse2						=2768;
    /**
    * @field REN_XMLOffsetContext_AddItem_NoParse3
    * @element REN_XMLOffsetContext_AddItem_NoParse3 | Offset context, failed to re-parse XML for detection of an entity.
    */
    public static final int REN_XMLOffsetContext_AddItem_NoParse3						=2769;
    /**
    * @field REN_XMLOffsetContext_AddItem_NoParse4
    * @element REN_XMLOffsetContext_AddItem_NoParse4 | Offset context, failed to re-parse XML for detection of an entity.
    */
    public static final int REN_XMLOffsetContext_AddItem_NoParse4						=2770;
    /**
    * @field REN_XMLOffsetContext_AddItem_Variant
    * @element REN_XMLOffsetContext_AddItem_Variant | Offset context, unsupported variant collection.
    */
    public static final int REN_XMLOffsetContext_AddItem_Variant						=2771;
    /**
    * @field REN_XMLOffsetContext_AddItem_Default
    * @element REN_XMLOffsetContext_AddItem_Default | Offset context, unsupported internal case.
    */
    public static final int REN_XMLOffsetContext_AddItem_Default						=2772;

//  CEFS_XmlOffsetImpl
    /**
    * @field REN_XMLOffsetImpl_setReferent
    * @element REN_XMLOffsetImpl_setReferent | Structure, can't set structure item n directly.
    */
    public static final int REN_XMLOffsetImpl_setReferent								=2773;
    /**
    * @field REN_XMLOffsetImpl_getReferent
    * @element REN_XMLOffsetImpl_getReferent | Structure, could not resolve field name to offset.
    */
    public static final int REN_XMLOffsetImpl_getReferent								=2774;
    /**
    * @field REN_XMLOffsetImpl_setReferent2
    * @element REN_XMLOffsetImpl_setReferent2 | Structure, can't set structure item directly.
    */
    public static final int REN_XMLOffsetImpl_setReferent2								=2775;

//  CEFS_XmlSourceDoc
    /**
    * @field REN_XMLSourceDoc
    * @element REN_XMLSourceDoc | XmlSourceDoc, internal XML error.
    */
    public static final int REN_XMLSourceDoc											=2780;

//  CEFS_XmlEmptyValue
    /**
    * @field REN_XMLEmptyValue_setReferentValue
    * @element REN_XMLEmptyValue_setReferentValue | EmptyValue, setting non empty value directly not supported.
    */
    public static final int REN_XMLEmptyValue_setReferentValue							=2781;
    /**
    * @field REN_XMLEmptyValue_setReferentValue2
    * @element REN_XMLEmptyValue_setReferentValue2 | EmptyValue, setting non empty value directly not supported.
    */
    public static final int REN_XMLEmptyValue_setReferentValue2							=2782;
    /**
    * @field REN_XMLEmptyValue_setReferentValue3
    * @element REN_XMLEmptyValue_setReferentValue3 | EmptyValue, setting non empty value directly not supported.
    */
    public static final int REN_XMLEmptyValue_setReferentValue3							=2783;
    /**
    * @field REN_XMLEmptyValue_setReferentValue4
    * @element REN_XMLEmptyValue_setReferentValue4 | EmptyValue, setting non empty value directly not supported.
    */
    public static final int REN_XMLEmptyValue_setReferentValue4							=2784;

//  CEFS_XmlParseCollection
    /**
    * @field REN_XMLSeqRptGrpCollection_getReferent_Parsed
    * @element REN_XMLSeqRptGrpCollection_getReferent_Parsed | ParseCollection, parse failed retrieving item.
    */
    public static final int REN_XMLSeqRptGrpCollection_getReferent_Parsed				=2785;
    /**
    * @field REN_XMLSeqRptGrpCollection_getReferent_IndexLo
    * @element REN_XMLSeqRptGrpCollection_getReferent_IndexLo | Parse collection, index too low.
    */
    public static final int REN_XMLSeqRptGrpCollection_getReferent_IndexLo				=2786;
    /**
    * @field REN_XMLSeqRptGrpCollection_getReferent_IndexHi
    * @element REN_XMLSeqRptGrpCollection_getReferent_IndexHi | Indexed collection, error getting collection item index (too high)
    */
    public static final int REN_XMLSeqRptGrpCollection_getReferent_IndexHi				=2787;

//  CEFS_XmlTargetCollectionImpl/CXMLTargetTrimPassthruCollection
    /**
    * @field REN_XMLTargetCollectionImpl_AddItem
    * @element REN_XMLTargetCollectionImpl_AddItem | Collection passthru, adding item not supported.
    */
    public static final int REN_XMLTargetCollectionImpl_AddItem							=2788;

//  CEFS_XmlTargetDoc
    /**
    * @field REN_XMLTargetDoc_Load
    * @element REN_XMLTargetDoc_Load | TargetDoc, error loading document.
    */
    public static final int REN_XMLTargetDoc_Load										=2789;
    /**
    * @field REN_XMLTargetDoc_TypeDoc
    * @element REN_XMLTargetDoc_TypeDoc | TargetDoc, internal (bad type) in XML document.
    */
    public static final int REN_XMLTargetDoc_TypeDoc									=2790;

//  CEFS_XmlTargetIndexedCollection
    /**
    * @field REN_XMLTargetIndexedCollection_GetCollectionItem
    * @element REN_XMLTargetIndexedCollection_GetCollectionItem | TargetIndexedCollection, internal FindRefForCurrent.
    */
    public static final int REN_XMLTargetIndexedCollection_GetCollectionItem			=2791;

//  CEFS_XmlTargetOffsetContext
    /**
    * @field REN_XMLTargetOffsetContext_AddItem_NodeNull
    * @element REN_XMLTargetOffsetContext_AddItem_NodeNull | Target offset context, node is NULL.
    */
    public static final int REN_XMLTargetOffsetContext_AddItem_NodeNull					=2792;
    /**
    * @field REN_XMLTargetOffsetContext_AddItem_UnkChild
    * @element REN_XMLTargetOffsetContext_AddItem_UnkChild | Target offset context, not a previously declared field.
    */
    public static final int REN_XMLTargetOffsetContext_AddItem_UnkChild					=2793;
    /**
    * @field REN_XMLTargetOffsetContext_AddItem_Internal
    * @element REN_XMLTargetOffsetContext_AddItem_Internal | Target offset context, unexpected internal (bad type).
    */
    public static final int REN_XMLTargetOffsetContext_AddItem_Internal					=2794;
    /**
    * @field REN_XMLTargetOffsetContext_AddItem_InternalVariant
    * @element REN_XMLTargetOffsetContext_AddItem_InternalVariant | Target offset context, unexpected internal (bad variant type).
    */
    public static final int REN_XMLTargetOffsetContext_AddItem_InternalVariant			=2795;
    /**
    * @field REN_XMLTargetOffsetContext_AddItem_TargetMoniker
    * @element REN_XMLTargetOffsetContext_AddItem_TargetMoniker | Target offset context, does not have a valid element target moniker.
    */
    public static final int REN_XMLTargetOffsetContext_AddItem_TargetMoniker			=2796;

//  CEFS_XmlTargetOffsetImpl
    /**
    * @field REN_XMLTargetOffsetImpl_optionalFieldExists
    * @element REN_XMLTargetOffsetImpl_optionalFieldExists | Target offset implementation, optional field failure.
    */
    public static final int REN_XMLTargetOffsetImpl_optionalFieldExists					=2797;

//  CEFS_XmlTargetSeqRptGrpCollection
    /**
    * @field REN_XMLTargetSeqRptGrpCollection_GetCollectionItem
    * @element REN_XMLTargetSeqRptGrpCollection_GetCollectionItem | Target seq rpt grp collection, failed find ref for current.
    */
    public static final int REN_XMLTargetSeqRptGrpCollection_GetCollectionItem			=2798;

//  CEFS_XmlTargetVariantCollection
    /**
    * @field REN_XMLTargetVariantCollection_GetCollectionItem
    * @element REN_XMLTargetVariantCollection_GetCollectionItem | Target variant collection, failed to find ref for current.
    */
    public static final int REN_XMLTargetVariantCollection_GetCollectionItem			=2799;

//  CEFS_XmlTargetVariantContext
    /**
    * @field REN_XMLTargetVariantContext_AddItem
    * @element REN_XMLTargetVariantContext_AddItem | Target variant context, unsupported target variant colleciton.
    */
    public static final int REN_XMLTargetVariantContext_AddItem							=2800;

//  CEFS_XmlVariantCollection
    /**
    * @field REN_XMLVariantCollection_getReferent_IndexHi
    * @element REN_XMLVariantCollection_getReferent_IndexHi | Variant collection, failed to find variant context.
    */
    public static final int REN_XMLVariantCollection_getReferent_IndexHi				=2801;
    /**
    * @field REN_XMLVariantCollection_getReferent_IndexLo
    * @element REN_XMLVariantCollection_getReferent_IndexLo | Variant collection, failed to find variant context.
    */
    public static final int REN_XMLVariantCollection_getReferent_IndexLo				=2802;

//  CEFS_XmlVariantContext
    /**
    * @field REN_XMLVariantContext_optionalFieldExists
    * @element REN_XMLVariantContext_optionalFieldExists | Variant context, failed to find variant type info
    */
    public static final int REN_XMLVariantContext_optionalFieldExists					=2803;
    /**
    * @field REN_XMLVariantContext_GetVariantTypeInfo_NodeNull
    * @element REN_XMLVariantContext_GetVariantTypeInfo_NodeNull | Variant context, node is NULL.
    */
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_NodeNull			=2804;
    /**
    * @field REN_XMLVariantContext_GetVariantTypeInfo_Details
    * @element REN_XMLVariantContext_GetVariantTypeInfo_Details | Variant context, invalid variable node (type details not found)
    */
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_Details			=2805;
    /**
    * @field REN_XMLVariantContext_GetVariantTypeInfo_Variant
    * @element REN_XMLVariantContext_GetVariantTypeInfo_Variant | Variant context, invalid type name in variable (does not match list)
    */
    public static final int REN_XMLVariantContext_GetVariantTypeInfo_Variant			=2806;
    /**
    * @field REN_XMLVariantContext_CreateRetval_ParseColl
    * @element REN_XMLVariantContext_CreateRetval_ParseColl | Variant context, unsupported parsed collection.
    */
    public static final int REN_XMLVariantContext_CreateRetval_ParseColl				=2807;
    /**
    * @field REN_XMLVariantContext_CreateRetval_Default
    * @element REN_XMLVariantContext_CreateRetval_Default | Variant context, unsupported default (probably a bug)
    */
    public static final int REN_XMLVariantContext_CreateRetval_Default					=2808;
    /**
    * @field REN_XMLVariantContext_CheckGroups
    * @element REN_XMLVariantContext_CheckGroups | Variant context, failed to evaluate groups.
    */
    public static final int REN_XMLVariantContext_CheckGroups							=2809;
    /**
    * @field REN_XMLVariantContext_size
    * @element REN_XMLVariantContext_size | Variant context, can't get size.
    */
    public static final int REN_XMLVariantContext_size									=2810;

//
//  ... Parser errors (XML) ...
//
    /**
    * @field REN_XML_FIRST
    * @element REN_XML_FIRST | First base error number for XML
    */
    public static final int EN_XML_FIRST                = 5001;
    public static final int EN_XML_ILLFORMED			= 5001;
    public static final int EN_XML_INVALID_PCF			= 5002;
    public static final int EN_XML_UNKNOWN_PCF			= 5003;
    public static final int EN_XML_DIF_DOC				= 5004;
    public static final int EN_XML_UNKNOWN_COM			= 5005;
    public static final int EN_XML_NO_INIT				= 5006;
    public static final int EN_XML_NO_NODE				= 5007;

    public static final int EN_XML_DIF_DOC_RI			= 5008;
    public static final int EN_XML_ILLFORMED_RI			= 5009;
    public static final int EN_XML_FAIL					= 5010;

//
//  ... Parser base error numbers ...
//
    /**
    * @field REN_SYP_FIRST
    * @element REN_SYP_FIRST | First base error number for Symphonia
    */
    public static final int EN_SYP_BASE             = 6000;
    public static final int EN_SYP_FIRST            = 6001;
    public static final int EN_SYP_ILLFORMED		= 6001;
    public static final int EN_SYP_INVALID_PCF		= 6002;
    public static final int EN_SYP_UNKNOWN_PCF		= 6003;
    public static final int EN_SYP_NOPARSE			= 6004;
    public static final int EN_SYP_NOCOM			= 6005;
    public static final int EN_SYP_NOPARSE_RI		= 6006;
    public static final int EN_SYP_ILLFORMED_RI		= 6007;
    public static final int EN_SYP_DIF_DOC_RI		= 6008;
    public static final int EN_SYP_DIF_DOC			= 6009;
}
