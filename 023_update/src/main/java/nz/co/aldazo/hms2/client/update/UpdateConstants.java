/*
 * Holds the shared names and values used by the update code: profile names, a signature file
 * suffix, status result strings, separators, property keys for update status and summary records,
 * numeric update options, message processor class names, and Windows registry root key and value
 * type names. The status and summary keys are blank finals filled in by the static initializer,
 * while every other field gets its value where it is declared. Two private helpers transform
 * character arrays with XOR, and the second one returns an interned string.
 */
package nz.co.aldazo.hms2.client.update;

/**
 * Contains the constants used by the update files
 *
 */

public class UpdateConstants {
    public static final String SYSTEMPROFILE = "SystemProfile";
    public static final String USERPROFILE = "UserProfile";
    public static final String ONLINEPROFILE = "OnlineProfile";

    /**
     * The leading dot is part of the value, so concatenating it to "update.jar" gives
     * "update.jar.sig".
     */
    public static final String FILE_EXETENSION_SIGNATURE = ".sig";

    public static final String UPDATE_SUCCEEDED = "succeeded";
    public static final String UPDATE_DISABLED = "update disabled";
    public static final String UPDATE_FAILED = "updating failed";
    public static final String DOWNLOAD_FAILED = "downloading failed";
    /**
     * Both separators are one character long. "|" is a regex metacharacter, so String.split needs
     * it quoted, while ";" can be passed as is.
     */
    public static final String VALUE_SEPARATOR = "|";
    public static final String LIST_SEPARATOR = ";";

    public static final String UPDATESTATUS_URL_DIRECTORY_KEY = "url.directory";

    /**
     * Fully qualified class names are kept as plain strings, so this class does not refer to those
     * classes at compile time.
     */
    public static final String[] AVAILABLE_MESSAGE_PROCESSORS = new String[] {
            "nz.co.aldazo.hms2.processor.MessageProcessor",
            "nz.co.aldazo.hms2.processor.MappingMessageProcessor",
            "nz.co.aldazo.hms2.processor.CertificateMessageProcessor",
            "nz.co.aldazo.hms2.processor.FileDownloadMessageProcessor",
            "nz.co.aldazo.hms2.processor.FileUploadMessageProcessor",
            "nz.co.aldazo.hms2.processor.LFMDMessageProcessor"};

    static {
        // Assigning these blank finals before their declarations below is legal, because an
        // assignment by simple name is not a forward-reference read. Each one must be assigned
        // exactly once here, or compilation fails.
        UPDATESTATUS_DOWNLOAD_TRY_NUM_KEY = "download.try.num";
        UPDATESUMMARY_SIZE_KEY = "size";
        UPDATESTATUS_MESSAGEID_KEY = "message.id";
        UPDATESTATUS_TYPE_KEY = "type";
        UPDATESTATUS_STATUS_KEY = "status";
        UPDATESTATUS_VERSION_KEY = "version";
        UPDATESTATUS_UPDATE_IMMEDIATELYT_KEY = "update.immediately";
        UPDATESTATUS_UPDATE_RESTARTJVM_KEY = "restart.jvm";
        UPDATESTATUS_PREVIOUS_VERSION_KEY = "previous.version";
        UPDATESTATUS_URL_LIST_KEY = "url.list";
        UPDATESTATUS_URL_TO_DOWNLOAD_LIST_KEY = "url.to.download.list";
        UPDATESTATUS_ERROR_LIST_KEY = "error.list";
        UPDATESTATUS_COMMAND_LIST_KEY = "command.list";
        UPDATESTATUS_COMMAND_TO_EXECUTE_LIST_KEY = "command.to.execute.list";
        UPDATESTATUS_UPDATE_FILE_URL_LIST_KEY = "update.file.url.list";
        UPDATESTATUS_BYTES_DOWNLOADED_KEY = "bytes.downloaded";
        UPDATESTATUS_BYTES_TOTAL_KEY = "bytes.total";
        UPDATESTATUS_MAILBOX_KEY = "mailbox";
        UPDATESTATUS_SENDER_KEY = "sender";
    }

    /**
     * These keys are set in the static initializer rather than by constant initializers, so they
     * are not compile-time constants. Other classes read them at run time instead of inlining the
     * text.
     */
    protected static final String UPDATESUMMARY_SIZE_KEY;

    protected static final String UPDATESTATUS_MESSAGEID_KEY;
    protected static final String UPDATESTATUS_TYPE_KEY;
    protected static final String UPDATESTATUS_STATUS_KEY;
    protected static final String UPDATESTATUS_VERSION_KEY;
    protected static final String UPDATESTATUS_UPDATE_IMMEDIATELYT_KEY;
    protected static final String UPDATESTATUS_UPDATE_RESTARTJVM_KEY;
    protected static final String UPDATESTATUS_PREVIOUS_VERSION_KEY;
    protected static final String UPDATESTATUS_URL_LIST_KEY;
    protected static final String UPDATESTATUS_URL_TO_DOWNLOAD_LIST_KEY;
    protected static final String UPDATESTATUS_ERROR_LIST_KEY;
    protected static final String UPDATESTATUS_COMMAND_LIST_KEY;
    protected static final String UPDATESTATUS_COMMAND_TO_EXECUTE_LIST_KEY;
    protected static final String UPDATESTATUS_UPDATE_FILE_URL_LIST_KEY;

    protected static final String UPDATESTATUS_BYTES_DOWNLOADED_KEY;
    protected static final String UPDATESTATUS_BYTES_TOTAL_KEY;
    protected static final String UPDATESTATUS_MAILBOX_KEY;
    protected static final String UPDATESTATUS_SENDER_KEY;

    protected static final String UPDATESTATUS_DOWNLOAD_TRY_NUM_KEY;

    /**
     * The options run from 0 to 3, with 0 meaning no option is known; other values have no named
     * meaning here.
     */
    public static final int UPDATE_OPTION_UNKNOWN = 0;
    public static final int UPDATE_OPTION_CLIENT_RESTART = 1;
    public static final int UPDATE_OPTION_CLIENT_JVM_RESTART = 2;
    public static final int UPDATE_OPTION_NO_CLIENT_RESTART = 3;

    /**
     * These are the predefined registry root key names, spelled as the registry spells them.
     */
    public static final String WINDOWS_REGISTRY_HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
    public static final String WINDOWS_REGISTRY_HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
    public static final String WINDOWS_REGISTRY_HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String WINDOWS_REGISTRY_HKEY_USERS = "HKEY_USERS";
    public static final String WINDOWS_REGISTRY_HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";
    public static final String WINDOWS_REGISTRY_HKEY_PERFORMANCE_DATA = "HKEY_PERFORMANCE_DATA";
    public static final String WINDOWS_REGISTRY_HKEY_DYN_DATA = "HKEY_DYN_DATA";

    /**
     * These value type names leave out the "REG_" prefix the registry uses, for example SZ instead
     * of REG_SZ.
     */
    public static final String WINDOWS_REGISTRY_VALUE_SZ = "SZ";
    public static final String WINDOWS_REGISTRY_VALUE_BINARY = "BINARY";
    public static final String WINDOWS_REGISTRY_VALUE_DWORD = "DWORD";
    public static final String WINDOWS_REGISTRY_VALUE_DWORD_BIG_ENDIAN = "DWORD_BIG_ENDIAN";
    public static final String WINDOWS_REGISTRY_VALUE_DWORD_LITTLE_ENDIAN = "DWORD_LITTLE_ENDIAN";
    public static final String WINDOWS_REGISTRY_VALUE_EXPAND_SZ = "EXPAND_SZ";
    public static final String WINDOWS_REGISTRY_VALUE_FULL_RESOURCE_DESCRIPTOR = "FULL_RESOURCE_DESCRIPTOR";
    public static final String WINDOWS_REGISTRY_VALUE_LINK = "LINK";
    public static final String WINDOWS_REGISTRY_VALUE_MULTI_SZ = "MULTI_SZ";
    public static final String WINDOWS_REGISTRY_VALUE_NONE = "NONE";
    public static final String WINDOWS_REGISTRY_VALUE_RESOURCE_LIST = "RESOURCE_LIST";
    public static final String WINDOWS_REGISTRY_VALUE_RESOURCE_REQUIREMENTS_LIST = "RESOURCE_REQUIREMENTS_LIST";

    // Single-character strings get their first character XORed with 0x62.
    private static char[] toXoredChars(String plain) {
        // toCharArray returns a new array, so the XOR below does not change the input string.
        char[] result = plain.toCharArray();
        // Only arrays of length 0 or 1 enter this branch, and longer strings come back unchanged.
        // The input must be non-empty, since an empty one reaches result[0] and throws
        // ArrayIndexOutOfBoundsException.
        if (result.length < 2)
            result[0] ^= 0x62;
        return result;
    }

    // XORs every character with a five-value repeating key and interns the result.
    private static String charsToInterned(char[] xor) {
        // The array passed in is changed in place, so the caller's array holds the XORed
        // characters afterward.
        for (int i = 0; i < xor.length; i++) {
            int key;
            // The key cycles with the index modulo 5: index 0 uses 10, index 4 uses 98, and index
            // 7 gives 7 % 5 = 2 and so uses 54.
            switch(i%5) {
            case 0: {key = 10; break;}
            case 1: {key = 15; break;}
            case 2: {key = 54; break;}
            case 3: {key = 115; break;}
            default: {key = 98; break;}
            }
            // XOR undoes itself, so running this loop twice over the same array restores the
            // original characters.
            xor[i] ^= key;
        }
        // intern returns the pooled instance, so equal results from separate calls are the same
        // object and compare equal with ==.
        return new String(xor).intern();
    }
}
