/*
 * Converts outbound MessageProxy objects into SendRequestMessage web-service requests and turns
 * received requests back into proxies. It also cross-checks a received request's header against
 * the parsed payload. Going out, convertToHMSEndPointRequestMessage finds the message-type URI
 * from the user's MessageSpec and maps sender, recipient, identifiers, creation time, file name
 * and processing id into a Header, with the raw content placed in a Body. Coming in,
 * convertToHMSMessageProxy validates the header, finds the spec by URI or through a ws.uri.*
 * setting, and rejects file names on a restricted list that is loaded once when the class is
 * loaded. compareHeader then resolves addresses through compareEdiAccounts and lookupAlias over a
 * ConnectionClient.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import net.zalnoren.hms.endpoint.ws.ConversionToEndpointError;
import net.zalnoren.hms.endpoint.ws.ConversionToProxyError;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageConverter;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointResponseMessage;
import net.zalnoren.hms.endpoint.ws.InvalidMessageError;
import net.zalnoren.hms.endpoint.ws.InvalidRequestHeaderException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.processor.Name;
import nz.co.aldazo.hms2.processor.StructuredMessageBaseProcessor;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields. The only shared state is the static restricted-file list, and every
 * SimpleDateFormat is created inside the call that uses it.
 */
public class EndpointMessageConverter implements IHMSEndpointMessageConverter
{
    /**
     * These patterns do two jobs. They format creation times, and their lengths (4, 6, 8, 10 and
     * 14 characters) act as thresholds that pick how much of a compact date-time string is parsed.
     */
    public static final String GYEAR_PATTERN = "yyyy";
    public static final String GYEARMONTH_PATTERN = "yyyyMM";
    public static final String DATE_PATTERN = "yyyyMMdd";
    public static final String DATE_TIME_PATTERN_TO_HOUR = "yyyyMMddHH";
    public static final String DATE_TIME_PATTERN_TO_MINUTE = "yyyyMMddHHmm";
    public static final String DATETIME_PATTERN = "yyyyMMddHHmmss";
    /**
     * Limits applied in setHeaderFilename. The name part is cut to 74 characters and the extension
     * to 5 before they go into the header.
     */
    public static final int MESSAGE_NAME_MAX_LENGTH = 74;
    public static final int MESSAGE_FILENAME_EXTENSION_MAX_LENGTH = 5;

    /** The list of the restricted files */
    private static String[] restrictedFiles;

    /**
     * Initialising the list of restricted files
     */
    static {

        // initialising the list of the restricted files
        restrictedFiles = getRestrictedFiles();
    }

    /**
     * Builds the request in a fixed order: resolve the spec and URI, build the two addresses, fill
     * the header, then attach the content as the body. Every failure inside the try is wrapped
     * into ConversionToEndpointError, including the InvalidMessageError checks thrown here and the
     * IllegalArgumentException that toProcessingID raises. Callers therefore see only the one
     * error type, with the cause attached.
     */
    public IHMSEndpointRequestMessage convertToHMSEndPointRequestMessage(UserProfile userProfile, MessageProxy messageProxy) throws ConversionToEndpointError
    {
        SendRequestMessage requestMessage = new SendRequestMessage();
        try
        {
            // The application type is the key that selects the MessageSpec. A null value stops the
            // conversion, because the spec, and through it the URI, cannot be found without it.
            String messageProxyAppType = messageProxy.getApplicationType();
            if(messageProxyAppType == null)
            {
                throw new InvalidMessageError("Proxy's ApplicationType is empty.");
            }
            MessageSpecManager mgrSpecMgr = userProfile.getMessageSpecManager();
            if(mgrSpecMgr == null)
            {
                throw new InvalidMessageError("The user profile's messageSpecManager is null.");
            }
            MessageSpec mgrSpec = mgrSpecMgr.getMessageSpecByType(messageProxyAppType);
            if(mgrSpec == null)
            {
                throw new InvalidMessageError("The user messageSpec's message type is not configured properly in the user profile. [" + messageProxyAppType + "]");
            }
            String uri = mgrSpec.getMessageSpecURI();
            // The spec's own URI wins. Only when it is blank and the spec has a name is a system
            // setting consulted. For example, a spec named "ABC" with a blank URI reads the
            // setting ws.uri.abc, because the name is lowercased before the key is built.
            if(StringUtils.isBlank(uri) && StringUtils.isNotBlank(mgrSpec.getName()))
            {
                // The reverse direction in convertToHMSMessageProxy scans these same ws.uri.*
                // settings to find a spec from an incoming URI. The key format must therefore stay
                // the same in both places.
                uri = SystemProfile.getProfileSetting("ws.uri." + mgrSpec.getName().toLowerCase());
            }
            if(StringUtils.isBlank(uri))
            {
                throw new InvalidMessageError("The user messageSpec's URI is not configured in the user profile. [" + messageProxyAppType + "]");
            }

            // sets the sender's address
            Address sender = new Address();
            // Exactly one addressing mode is filled: either universalId with universalIdType, or
            // namespaceId alone. The other fields are nulled. This matches the inbound check that
            // rejects an address carrying a namespaceId together with either universal field.
            if(messageProxy.getSenderAlias() != null)
            {
                Name senderAlias = new Name(messageProxy.getSenderAlias());
                // The universal form is used only when both the id and its type are non-blank. If
                // only one of them is present, the alias's namespace ID is used instead.
                if(StringUtils.isNotBlank(senderAlias.getUniversalID()) && StringUtils.isNotBlank(senderAlias.getUniversalIDType()))
                {
                    sender.setNamespaceId(null);
                    sender.setUniversalId(senderAlias.getUniversalID());
                    sender.setUniversalIdType(senderAlias.getUniversalIDType());
                }
                else
                {
                    sender.setNamespaceId(senderAlias.getNamespaceID());
                    sender.setUniversalId(null);
                    sender.setUniversalIdType(null);
                }
            }
            else
            {
                // With no alias, the plain sender is converted from its dot-net form by
                // DotNetNaming and sent as a namespace ID.
                sender.setNamespaceId(DotNetNaming.fromDotNetName(messageProxy.getSender()));
                sender.setUniversalId(null);
                sender.setUniversalIdType(null);
            }

            // sets the recipient's address
            Address receiver = new Address();
            if(messageProxy.getRecipientAlias() != null)
            {
                Name recipientAlias = new Name(messageProxy.getRecipientAlias());
                if(StringUtils.isNotBlank(recipientAlias.getUniversalID()) && StringUtils.isNotBlank(recipientAlias.getUniversalIDType()))
                {
                    receiver.setNamespaceId(null);
                    receiver.setUniversalId(recipientAlias.getUniversalID());
                    receiver.setUniversalIdType(recipientAlias.getUniversalIDType());
                }
                else
                {
                    receiver.setNamespaceId(recipientAlias.getNamespaceID());
                    receiver.setUniversalId(null);
                    receiver.setUniversalIdType(null);
                }
            }
            else
            {
                receiver.setNamespaceId(DotNetNaming.fromDotNetName(messageProxy.getRecipient()));
                receiver.setUniversalId(null);
                receiver.setUniversalIdType(null);
            }

            // sets the message's SOAP header
            Header header = new Header();
            header.setMessageId(messageProxy.getMessageID());
            if(StringUtils.isNotBlank(messageProxy.getResponseTo()))
            {
                header.setResponseTo(messageProxy.getResponseTo());
            }
            // A response code goes into the header only when the proxy's other-info text is
            // non-blank. Originating messages therefore carry no response code, and compareHeader
            // relies on this on the receiving side.
            if(StringUtils.isNotBlank(messageProxy.getOtherInfo()))
            {
                // sets the responseCode value from "OK", "Failed", "Rejected" or "Error"
                setHeaderResponseCode(messageProxy, header);
            }
            // The message type sent on the wire is the resolved URI, not the application type. The
            // receiver maps the URI back to a spec by URI or through the ws.uri.* settings.
            header.setMessageType(uri);
            header.setRecipient(receiver);
            header.setSender(sender);
            if(StringUtils.isNotBlank(messageProxy.getSendingApplication()))
            {
                header.setSendingApplication(messageProxy.getSendingApplication());
            }

            // Never null. A missing, short or unparsable creation time becomes the current local
            // time, so the header always carries a creation date-time.
            XMLGregorianCalendar cal = toXMLGregorianCalendarForDateTime(messageProxy.getCreationDateTime());
            header.setCreationDateTime(cal);
            if(StringUtils.isNotBlank(messageProxy.getBusinessTxId()))
            {
                header.setBusinessTransactionId(messageProxy.getBusinessTxId());
            }

            // The proxy's file name is split into a message name and an extension, each truncated
            // to its limit. A blank file name leaves both header fields unset.
            setHeaderFilename(header, messageProxy.getFilename());

            // toProcessingID is called even when the proxy's processing id is blank, in which case
            // P is written. An unsupported value throws, and the catch below wraps it.
            setRequestProcessingID(messageProxy, header);

            Body body = new Body();
            body.setValue(messageProxy.getContent());

            // sets the message
            requestMessage.setHeader(header);
            requestMessage.setBody(body);
            return requestMessage;
        }
        catch(Throwable t)
        {
            // Catching Throwable means runtime errors and configuration errors from
            // DatatypeFactory are reported the same way as validation failures.
            throw new ConversionToEndpointError("Conversion to Endpoint Request Message failed.", t);
        }

    }

    /**
     * Sets the message name and its filename extension to the header file name and its filename extension. Before this occurs, the filename
     * supplied is trimmed. When it cannot be divided into two parts by the dot, the name is filled by the whole filename supplied and the
     * file extension keeps blank. When it can be divided into two parts by the dot, the name is filled with the first part and the file
     * extension filled with the second part (i.e. not reaching the last dot). And the dot is not included in the name part.
     * 
     * @param header
     * @param filename
     */
    protected void setHeaderFilename(Header header, String filename)
    {
        // The split happens at the last dot. For example, "report.final.xml" gives the name
        // "report.final" and the extension "xml". "name." gives the name "name" with no extension.
        // ".txt" gives a blank name, which is not set, and the extension "txt".
        if(StringUtils.isNotBlank(filename))
        {
            filename = filename.trim();
            String messageName = null;
            String messageFileNameExtension = null;
            // A file name with no dot at all becomes the whole message name, and no extension is
            // set.
            int index = filename.lastIndexOf(".");
            if(index == -1)
            {
                messageName = filename;
            }
            else
            {
                messageName = filename.substring(0, index);

                // When the dot is not at the last of the file name.
                if(index != filename.length() - 1)
                {
                    // The extension is taken only when something follows the dot. A trailing dot
                    // leaves it null, so the null check on the length limit below is needed.
                    messageFileNameExtension = filename.substring(index + 1);
                }
            }

            // Truncation keeps the first characters. An 80-character name keeps its first 74, and
            // the extension "docxml1" becomes "docxm".
            if(messageName.length() > MESSAGE_NAME_MAX_LENGTH)
            {
                messageName = messageName.substring(0, MESSAGE_NAME_MAX_LENGTH);
            }
            if((messageFileNameExtension != null) && (messageFileNameExtension.length() > MESSAGE_FILENAME_EXTENSION_MAX_LENGTH))
            {
                messageFileNameExtension = messageFileNameExtension.substring(0, MESSAGE_FILENAME_EXTENSION_MAX_LENGTH);
            }
            // Blank parts are skipped so that the header does not carry empty strings. On the
            // receiving side, a header with only an extension gets the name "unknown".
            if(StringUtils.isNotBlank(messageName))
            {
                header.setMessageName(messageName);
            }
            if(StringUtils.isNotBlank(messageFileNameExtension))
            {
                header.setMessageFileNameExtension(messageFileNameExtension);
            }
        }

    }

    /**
     * @param messageProxy
     * @param header
     */
    protected void setHeaderResponseCode(MessageProxy messageProxy, Header header)
    {
        // The comparison ignores case. "Failed" and "Rejected" both map to AR, so the distinction
        // between them is lost on the wire. isResponseCodeMatched accepts either of them against
        // AR.
        if("OK".equalsIgnoreCase(messageProxy.getOtherInfo()))
        {
            header.setResponseCode(AcknowledgementCode.AA);
        }
        else if("Failed".equalsIgnoreCase(messageProxy.getOtherInfo()))
        {
            header.setResponseCode(AcknowledgementCode.AR);
        }
        else if("Rejected".equalsIgnoreCase(messageProxy.getOtherInfo()))
        {
            header.setResponseCode(AcknowledgementCode.AR);
        }
        else if("Error".equalsIgnoreCase(messageProxy.getOtherInfo()))
        {
            header.setResponseCode(AcknowledgementCode.AE);
        }
        else
        {
            // Any other text is handed unchanged to AcknowledgementCode.valueOf. Whatever that
            // throws is turned into ConversionToEndpointError by the caller's catch.
            header.setResponseCode(AcknowledgementCode.valueOf(messageProxy.getOtherInfo()));

        }
    }

    /**
     * Accepts only the full 14-character yyyyMMddHHmmss form after trimming. Anything shorter,
     * blank or unparsable falls back to the current time instead of failing. Unlike
     * toXMLGregorianCalendar, it never returns null.
     */
    protected XMLGregorianCalendar toXMLGregorianCalendarForDateTime(String dateTime) throws ParseException, DatatypeConfigurationException
    {
        java.util.Calendar ca;
        // The length check uses the trimmed text, so surrounding spaces do not push a short value
        // past the 14-character threshold.
        if(StringUtils.isBlank(dateTime) || dateTime.trim().length() < DATETIME_PATTERN.length())
        {
            ca = java.util.Calendar.getInstance();
        }
        else
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_PATTERN);
                dateTime = dateTime.trim();
                // The parsed value is read back through the format's own calendar rather than the
                // returned Date. The calendar carries the parsed fields in local time.
                sdf.parse(dateTime);
                ca = sdf.getCalendar();
            }
            catch(Exception ignore)
            {
                ca = java.util.Calendar.getInstance();
            }
        }

        // year, month, day, hour, minute and second are used.
        GregorianCalendar g = new GregorianCalendar();
        // Only year through second are copied into a fresh calendar. The millisecond is then
        // marked undefined, so the XML value prints without a fraction.
        g.set(java.util.Calendar.YEAR, ca.get(java.util.Calendar.YEAR));
        g.set(java.util.Calendar.MONTH, ca.get(java.util.Calendar.MONTH));
        g.set(java.util.Calendar.DAY_OF_MONTH, ca.get(java.util.Calendar.DAY_OF_MONTH));
        g.set(java.util.Calendar.HOUR_OF_DAY, ca.get(java.util.Calendar.HOUR_OF_DAY));
        g.set(java.util.Calendar.MINUTE, ca.get(java.util.Calendar.MINUTE));
        g.set(java.util.Calendar.SECOND, ca.get(Calendar.SECOND));
        // Creating a DatatypeFactory can throw DatatypeConfigurationException. That exception
        // propagates to the caller, whose catch-all wraps it.
        XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(g);
        // With the millisecond and the zone both undefined, the value serialises as a plain local
        // date-time with no fraction and no offset.
        cal.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
        cal.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
        return cal;
    }

    /**
     * Picks the XML date type from the trimmed length. Fewer than 4 characters gives null. Lengths
     * 4 to 5 give a year, 6 to 7 a year and month, and 8 to 9 a date. Anything of 10 or more is a
     * full date-time with zero-padded time digits. A ParseException from any branch propagates to
     * the caller.
     */
    protected XMLGregorianCalendar toXMLGregorianCalendar(String dateTime) throws ParseException, DatatypeConfigurationException
    {
        if(StringUtils.isBlank(dateTime))
        {
            return null;
        }
        dateTime = dateTime.trim();
        XMLGregorianCalendar cal = null;
        SimpleDateFormat sdf;
        java.util.Calendar ca;
        // A blank string or one shorter than a four-digit year yields null rather than an
        // exception.
        if(dateTime.length() < GYEAR_PATTERN.length())
        {
            return null;
        }
        // For a 4- or 5-character value only the year is parsed. All the other fields are then
        // marked undefined so the result is an XML gYear.
        if(dateTime.length() < GYEARMONTH_PATTERN.length())
        {
            sdf = new SimpleDateFormat(GYEAR_PATTERN);
            sdf.parse(dateTime);
            ca = sdf.getCalendar();
            GregorianCalendar g = new GregorianCalendar();

            g.set(java.util.Calendar.YEAR, ca.get(java.util.Calendar.YEAR));
            cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(g);
            cal.setMonth(DatatypeConstants.FIELD_UNDEFINED);
            cal.setDay(DatatypeConstants.FIELD_UNDEFINED);
            cal.setHour(DatatypeConstants.FIELD_UNDEFINED);
            cal.setMinute(DatatypeConstants.FIELD_UNDEFINED);
            cal.setSecond(DatatypeConstants.FIELD_UNDEFINED);
        }
        else if(dateTime.length() < DATE_PATTERN.length())
        {
            // For a 6- or 7-character value the year and month are kept. The day and time are
            // undefined, giving an XML gYearMonth.
            sdf = new SimpleDateFormat(GYEARMONTH_PATTERN);
            sdf.parse(dateTime);
            ca = sdf.getCalendar();
            GregorianCalendar g = new GregorianCalendar();
            g.set(java.util.Calendar.YEAR, ca.get(java.util.Calendar.YEAR));
            g.set(java.util.Calendar.MONTH, ca.get(java.util.Calendar.MONTH));

            cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(g);
            cal.setDay(DatatypeConstants.FIELD_UNDEFINED);
            cal.setHour(DatatypeConstants.FIELD_UNDEFINED);
            cal.setMinute(DatatypeConstants.FIELD_UNDEFINED);
            cal.setSecond(DatatypeConstants.FIELD_UNDEFINED);
        }
        else if(dateTime.length() < DATE_TIME_PATTERN_TO_HOUR.length())
        {
            // For an 8- or 9-character value the year, month and day are kept. The time fields are
            // undefined, giving an XML date.
            sdf = new SimpleDateFormat(DATE_PATTERN);
            sdf.parse(dateTime);
            ca = sdf.getCalendar();
            GregorianCalendar g = new GregorianCalendar();
            g.set(java.util.Calendar.YEAR, ca.get(java.util.Calendar.YEAR));
            g.set(java.util.Calendar.MONTH, ca.get(java.util.Calendar.MONTH));
            g.set(java.util.Calendar.DAY_OF_MONTH, ca.get(java.util.Calendar.DAY_OF_MONTH));

            cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(g);
            cal.setHour(DatatypeConstants.FIELD_UNDEFINED);
            cal.setMinute(DatatypeConstants.FIELD_UNDEFINED);
            cal.setSecond(DatatypeConstants.FIELD_UNDEFINED);
        }
        else
        {
            // pads the missing time digits with zeros
            while(dateTime.length() < DATETIME_PATTERN.length())
            {
                // Padding makes shorter time forms parseable with the 14-character pattern. A
                // 10-character value that ends at the hour gains "0000", and a 12-character value
                // gains "00", so minutes and seconds become zero.
                dateTime += "0";
            }
            sdf = new SimpleDateFormat(DATETIME_PATTERN);
            sdf.parse(dateTime);
            ca = sdf.getCalendar();
            GregorianCalendar g = new GregorianCalendar();
            g.set(java.util.Calendar.YEAR, ca.get(java.util.Calendar.YEAR));
            g.set(java.util.Calendar.MONTH, ca.get(java.util.Calendar.MONTH));
            g.set(java.util.Calendar.DAY_OF_MONTH, ca.get(java.util.Calendar.DAY_OF_MONTH));
            g.set(java.util.Calendar.HOUR_OF_DAY, ca.get(java.util.Calendar.HOUR_OF_DAY));
            g.set(java.util.Calendar.MINUTE, ca.get(java.util.Calendar.MINUTE));
            g.set(java.util.Calendar.SECOND, ca.get(java.util.Calendar.SECOND));
            // The full branch keeps every field from year to second. The shared lines below then
            // drop the millisecond and the zone, as in toXMLGregorianCalendarForDateTime.
            cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(g);
        }
        // Applied after every branch, so no result of this method carries a fraction of a second
        // or a time-zone offset.
        cal.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
        cal.setTimezone(DatatypeConstants.FIELD_UNDEFINED);

        return cal;
    }

    /**
     * The inverse of the header creation time. The XML schema type of the received value chooses
     * the compact pattern used to write it back onto the proxy, so a header date becomes an
     * 8-digit string and a full date-time becomes a 14-digit string.
     */
    protected void setProxyCreationDateTime(MessageProxy messageProxy, Header header)
    {
        XMLGregorianCalendar cal = header.getCreationDateTime();
        if(cal != null)
        {
            GregorianCalendar gregorianCalendar = cal.toGregorianCalendar();
            // If the schema type matches none of dateTime, date, gYearMonth or gYear, no pattern
            // is chosen and the proxy's creation time is left unset.
            QName qName = cal.getXMLSchemaType();
            String datetimePattern = null;
            if(qName == DatatypeConstants.DATETIME)
            {
                datetimePattern = DATETIME_PATTERN;
            }
            else if(qName == DatatypeConstants.DATE)
            {
                datetimePattern = DATE_PATTERN;
            }
            else if(qName == DatatypeConstants.GYEARMONTH)
            {
                datetimePattern = GYEARMONTH_PATTERN;
            }
            // This is a separate if rather than another else-if, but since each branch tests a
            // different type, at most one pattern is chosen.
            if(qName == DatatypeConstants.GYEAR)
            {
                datetimePattern = GYEAR_PATTERN;
            }

            if(datetimePattern != null)
            {
                // The value goes through a Date and is formatted in the default zone of the
                // running system.
                Date date = gregorianCalendar.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat(datetimePattern);
                String dateTimeText = sdf.format(date);
                messageProxy.setCreationDateTime(dateTimeText);
            }
        }
    }

    /**
     * Sets the Request Processing ID in the Header
     * 
     * @param messageProxy
     * @param header
     */
    protected void setRequestProcessingID(MessageProxy messageProxy, Header header)
    {
        // The result is never null, because a blank proxy value becomes P. compareHeader also
        // dereferences the header's processing id on the receiving side.
        ProcessingId reqProcessingId = toProcessingID(messageProxy.getProcessingId());
        header.setProcessingId(reqProcessingId);
    }

    /**
     * 
     * Returns the corresponding ProcessingId enumerated value for the string.
     * 
     * @param processingId
     * @return the matching ProcessingId, or P when the string is blank
     */
    protected ProcessingId toProcessingID(String processingId)
    {
        // Matching is by prefix, in the order P, D, then T. The first constant whose value()
        // begins the string wins. Any non-blank text that starts with none of them throws
        // IllegalArgumentException.
        if(StringUtils.isNotBlank(processingId))
        {
            if(processingId.startsWith(ProcessingId.P.value()))
            {
                return ProcessingId.P;
            }
            else if(processingId.startsWith(ProcessingId.D.value()))
            {
                return ProcessingId.D;
            }
            else if(processingId.startsWith(ProcessingId.T.value()))
            {
                return ProcessingId.T;
            }
            else
            {
                throw new IllegalArgumentException("Unsupported ProcessingId '" + processingId + "'");
            }
        }

        // Blank or null input defaults to P.
        return ProcessingId.P;
    }

    public IHMSEndpointResponseMessage convertToHMSEndPointResponseMessage(UserProfile userProfile, MessageProxy messageProxy)
    {
        return null;
    }

    /**
     * Validates the request before building anything. It checks that the header, both addresses,
     * the message type, the processing id and the message id are present, and that the addresses
     * are well-formed. It then resolves the spec and checks the body and the file name. Header
     * problems throw InvalidRequestHeaderException. Failures while the proxy itself is being
     * filled are wrapped into ConversionToProxyError.
     */
    public MessageProxy convertToHMSMessageProxy(UserProfile userProfile, IHMSEndpointRequestMessage requestMessage) throws InvalidRequestHeaderException,
            ConversionToProxyError
    {
        // The cast assumes the request was produced by this package's SendRequestMessage type. Any
        // other implementation fails with ClassCastException before the checks run.
        SendRequestMessage sendRequestMessage = (SendRequestMessage) requestMessage;
        Header header = sendRequestMessage.getHeader();

        if(header == null)
        {
            throw new InvalidRequestHeaderException("The request message's header is null.");
        }
        Address sender = header.getSender();
        if(sender == null)
        {
            throw new InvalidRequestHeaderException("The request sender's address is null.");
        }
        Address receiver = header.getRecipient();
        if(receiver == null)
        {
            throw new InvalidRequestHeaderException("The request recipient's address is null.");
        }
        String messageType = header.getMessageType();
        if(messageType == null)
        {
            throw new InvalidRequestHeaderException("The request message's message type is null.");
        }
        ProcessingId processingId = header.getProcessingId();
        if(processingId == null)
        {
            throw new InvalidRequestHeaderException("The request message's processing id is null.");
        }
        String messageId = header.getMessageId();
        if(messageId == null)
        {
            throw new InvalidRequestHeaderException("The request message's id is null.");
        }

        // verifies either one of the sender's namespaceid or unviersalid/universalIdType must have value
        if((sender.getNamespaceId() != null && (sender.getUniversalId() != null || (sender.getUniversalId() != null && sender.getUniversalId().trim()
                .length() == 0)))
                || (sender.getNamespaceId() != null && (sender.getUniversalIdType() != null || (sender.getUniversalIdType() != null && sender
                        .getUniversalIdType().trim().length() == 0))))
        {
            // The condition above rejects any address whose namespaceId is non-null while its
            // universalId or universalIdType is also non-null. It mirrors how the outbound
            // conversion fills only one addressing mode.
            throw new InvalidRequestHeaderException(
                    "Either one of the request sender address's namespaceId or universalId/universalIdType must have a value.");
        }

        // verifies either one of the recipient's namespaceid or unviersalid/universalIdType must have value
        if((receiver.getNamespaceId() != null && (receiver.getUniversalId() != null || (receiver.getUniversalId() != null && receiver.getUniversalId()
                .trim().length() == 0)))
                || (receiver.getNamespaceId() != null && (receiver.getUniversalIdType() != null || (receiver.getUniversalIdType() != null && receiver
                        .getUniversalIdType().trim().length() == 0))))
        {
            throw new InvalidRequestHeaderException(
                    "Either one of the request recipient address's namespaceId or universalId/universalIdType must have a value.");
        }

        String senderAlias = null;
        // When both universal fields are non-blank, the address becomes
        // universalId^universalIdType. Otherwise it falls back to the namespaceId. A null result
        // means the address carries neither usable form.
        if(sender.getUniversalId() != null && sender.getUniversalIdType() != null && sender.getUniversalId().trim().length() != 0
                && sender.getUniversalIdType().trim().length() != 0)
        {
            senderAlias = sender.getUniversalId() + '^' + sender.getUniversalIdType();
        }
        else
        {
            senderAlias = sender.getNamespaceId();
        }

        if(senderAlias == null)
        {
            throw new InvalidRequestHeaderException("The request sender address's namespaceId or universalIdentifier must have value.");
        }

        String recipientAlias = null;
        if(receiver.getUniversalId() != null && receiver.getUniversalIdType() != null && receiver.getUniversalId().trim().length() != 0
                && receiver.getUniversalIdType().trim().length() != 0)
        {
            recipientAlias = receiver.getUniversalId() + '^' + receiver.getUniversalIdType();
        }
        else
        {
            recipientAlias = receiver.getNamespaceId();
        }

        if(recipientAlias == null)
        {
            throw new InvalidRequestHeaderException("The request recipient address's namespaceId or universalIdentifier must have value.");
        }

        // The user profile supplies the spec manager. Without it the message type cannot be mapped
        // to an application type.
        MessageSpecManager mgrSpecMgr = userProfile.getMessageSpecManager();
        if(mgrSpecMgr == null)
        {
            throw new InvalidRequestHeaderException("The user profile's messageSpecManager is null.");
        }

        // The lookup by URI comes first. Only if it finds nothing are the system settings scanned
        // for a ws.uri.* entry whose value equals the message type.
        MessageSpec mgrSpec = mgrSpecMgr.getMessageSpecByURI(messageType);

        if(mgrSpec == null)
        {
            // falls back to the messageSpec named by a "ws.uri.*" setting whose value is the message type
            Properties props = SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
            Set<Map.Entry<Object, Object>> set = props.entrySet();
            for(Map.Entry<Object, Object> entry : set)
            {
                // The setting keys and values are cast to String, and the values are trimmed
                // before the exact, case-sensitive comparison with the message type.
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                if((!StringUtils.isBlank(value)) && (!StringUtils.isBlank(key)))
                {
                    key = key.trim();
                    value = value.trim();
                    if(messageType.equals(value))
                    {
                        // The key must be longer than the prefix, so a bare "ws.uri." is skipped.
                        // The remainder is taken as the spec name, and the first matching entry
                        // ends the scan.
                        if(key.startsWith("ws.uri.") && key.length() > "ws.uri.".length())
                        {
                            String messageSpecName = key.substring("ws.uri.".length());

                            // The name comes from the setting key exactly as written. It is passed
                            // to getMessageSpecByName unchanged, so the outbound lowercase key
                            // form and the spec's stored name must both resolve to the same spec.
                            mgrSpec = mgrSpecMgr.getMessageSpecByName(messageSpecName);
                            break;
                        }
                    }
                }
            }
        }
        // This is reached both when the URI lookup failed and no setting matched, and when a
        // matching setting named a spec the manager does not know.
        if(mgrSpec == null)
        {
            throw new InvalidRequestHeaderException("The user messageSpec's message type is not configured properly in the user profile. ["
                    + messageType + "]");
        }
        // The application type becomes the proxy's type. A spec without one cannot be routed, so
        // the request is refused here rather than after the proxy is built.
        if(mgrSpec.getApplicationType() == null)
        {
            throw new InvalidRequestHeaderException("The user messageSpec's application type is not configured in the user profile.");
        }

        Body body = sendRequestMessage.getBody();
        if(body == null)
        {
            throw new InvalidRequestHeaderException("The request message's body is null.");
        }
        // An empty byte array is refused just like a missing one, so every accepted proxy has some
        // content.
        byte[] value = body.getValue();
        if((value == null) || (value.length == 0))
        {
            throw new InvalidRequestHeaderException("The request message's body content is null or incomplete.");
        }

        String filename = null;
        // The file name is rebuilt from the header's two parts. A name alone stays as it is, a
        // name and an extension are joined with a dot, and a blank name with an extension becomes
        // "unknown" plus the extension.
        if(StringUtils.isNotBlank(header.getMessageName()))
        {
            filename = header.getMessageName();
        }

        if(StringUtils.isNotBlank(header.getMessageFileNameExtension()))
        {
            // a blank message name is filled in when only the extension is given
            if(StringUtils.isBlank(filename))
            {
                // For example, an extension "xml" with a blank name gives "unknown.xml". The
                // restricted-file check below still sees the extension.
                filename = "unknown";
            }
            filename += "." + header.getMessageFileNameExtension();
        }

        try
        {
            // Only a non-blank file name is checked against the restricted list loaded at class
            // load. A RestrictedFileException is turned into a header exception so the caller can
            // reject the request.
            if(StringUtils.isNotBlank(filename))
            {
                FileUtils.checkRestrictedFile(filename, restrictedFiles);
            }
        }
        catch(RestrictedFileException fe)
        {
            throw new InvalidRequestHeaderException("The request message name or message filename extension is restricted", fe);
        }

        try
        {
            // Only the application type, creation time, file name, content and sender are set. The
            // sender is the receiving user's own mailbox rather than the address taken from the
            // header.
            MessageProxy messageProxy = new MessageProxy();
            messageProxy.setApplicationType(mgrSpec.getApplicationType());
            // The header's creation time is optional for this step. If it is absent, or of an
            // unhandled schema type, the proxy's creation time stays unset.
            setProxyCreationDateTime(messageProxy, header);
            messageProxy.setFilename(filename);
            messageProxy.setContent(value);
            messageProxy.setSender(userProfile.getMessaging().getMailbox());
            return messageProxy;
        }
        catch(Throwable t)
        {
            throw new ConversionToProxyError("Conversion to MessageProxy failed.", t);
        }
    }

    public MessageProxy convertToHMSMessageProxy(UserProfile userProfile, IHMSEndpointResponseMessage responseMessage)
    {
        return null;
    }

    /**
     * Checks a received request against the proxy parsed from its payload, in this order: sender,
     * recipient, message id, responseTo, response code, sending application, business transaction
     * id, processing id. The first mismatch throws InvalidMessageError. Address checks may perform
     * alias lookups through connectionClient, which is why communication and connection exceptions
     * can also surface.
     */
    public void compareHeader(UserProfile profile, IHMSEndpointRequestMessage requestMessage, MessageProxy messageProxy, ConnectionClient connectionClient)
            throws InvalidMessageError, CommunicationException, ConnectionException
    {
        SendRequestMessage sendRequestMessage = (SendRequestMessage) requestMessage;
        Header header = sendRequestMessage.getHeader();

        // Compares the sender address added in the SOAP's message header and the sender added in the message payload
        try
        {
            Address sender = header.getSender();
            String namespaceId = sender.getNamespaceId();
            String universalId = sender.getUniversalId();
            String universalIdType = sender.getUniversalIdType();
            // The header address becomes a three-part Name. compareEdiAccounts uses its universal
            // form when both universal fields are non-blank, and its namespace ID otherwise.
            Name nameFromRequest = new Name(namespaceId, universalId, universalIdType);

            Name nameFromPayload = null;
            // The payload alias is preferred when it is present. The plain sender is used only
            // when the alias is blank. This name appears only in error text, while the mailbox
            // passed alongside it is what gets compared.
            if(StringUtils.isBlank(messageProxy.getSenderAlias()))
            {
                nameFromPayload = new Name(messageProxy.getSender());
            }
            else
            {
                nameFromPayload = new Name(messageProxy.getSenderAlias());
            }

            // Any ZalnoRenAddressException raised while resolving or comparing the sender is
            // wrapped below with the original as its cause.
            compareEdiAccounts(profile, nameFromRequest, nameFromPayload, messageProxy.getSender(), connectionClient);

        }
        catch(ZalnoRenAddressException e)
        {
            throw new InvalidMessageError(
                    "sender address header field in the SOAP SendRequestMessage was specified incorrectly or inconsistent with the sender field in the message payload.",
                    e);
        }

        // Compares the recipient address added in the SOAP's message header and the recipient added in the message payload
        try
        {
            Address recipient = header.getRecipient();
            String namespaceId = recipient.getNamespaceId();
            String universalId = recipient.getUniversalId();
            String universalIdType = recipient.getUniversalIdType();
            Name nameFromRequest = new Name(namespaceId, universalId, universalIdType);

            Name nameFromPayload = null;
            if(StringUtils.isBlank(messageProxy.getRecipientAlias()))
            {
                nameFromPayload = new Name(messageProxy.getRecipient());
            }
            else
            {
                nameFromPayload = new Name(messageProxy.getRecipientAlias());
            }
            compareEdiAccounts(profile, nameFromRequest, nameFromPayload, messageProxy.getRecipient(), connectionClient);
        }
        catch(ZalnoRenAddressException e)
        {
            throw new InvalidMessageError(
                    "recipient address header field in the SOAP SendRequestMessage was specified incorrectly or inconsistent with the recipient field in the message payload.",
                    e);
        }

        // Compares the message id supplied in the SOAP's message header and the message id in the message payload.
        String messageIdFromRequest = header.getMessageId();
        // The message id is compared only when the header supplies one. A blank header id is
        // accepted for any payload id.
        if(StringUtils.isNotBlank(messageIdFromRequest) && !messageProxy.getMessageID().equals(messageIdFromRequest))
        {
            throw new InvalidMessageError("messageId header field '" + messageIdFromRequest
                    + "' in the SOAP SendRequestMessage was inconsistent with the messageId field '" + messageProxy.getMessageID()
                    + "' in the message payload.");
        }

        String responseToFromRequest = header.getResponseTo();
        // responseTo must agree in both directions. A payload value requires an identical header
        // value, and a payload without one forbids a header value. Blank counts as absent on both
        // sides.
        if(StringUtils.isNotBlank(messageProxy.getResponseTo()))
        {
            if(StringUtils.isBlank(responseToFromRequest))
            {
                throw new InvalidMessageError("responseTo header field in the SOAP SendRequestMessage was blank and inconsistent with the responseTo field '"
                        + messageProxy.getResponseTo() + "' in the message payload.");
            }

            if(!messageProxy.getResponseTo().equals(responseToFromRequest))
            {
                throw new InvalidMessageError("responseTo header field '" + responseToFromRequest
                        + "' in the SOAP SendRequestMessage was inconsistent with the responseTo field " + messageProxy.getResponseTo()
                        + "' in the message payload.");
            }
        }
        else
        {
            // A header responseTo on an originating payload, meaning one with no responseTo of its
            // own, is an inconsistency, not something to ignore.
            if(StringUtils.isNotBlank(responseToFromRequest))
            {
                throw new InvalidMessageError("responseTo header field '" + responseToFromRequest
                        + "' in the SOAP SendRequestMessage was inconsistent with the message payload, which was an originating message and had no responseTo field defined.");
            }
        }

        String responseCodeFromRequest = null;
        // The header code is turned into its string value. This keeps the comparison below textual
        // and lets a null code be treated as blank.
        AcknowledgementCode code = header.getResponseCode();
        if(code != null)
        {
            responseCodeFromRequest = code.value();
        }

        // Compares the response code added in the SOAP's message header and the other information in the message payload.
        if(StringUtils.isNotBlank(messageProxy.getOtherInfo()))
        {
            // When the payload carries other-info text, the header must carry a response code, and
            // the two must correspond through isResponseCodeMatched.
            if(StringUtils.isBlank(responseCodeFromRequest))
            {
                throw new InvalidMessageError("responseCode header field in the SOAP SendRequestMessage was missing and inconsistent with the responseCode field '"
                        + messageProxy.getOtherInfo() + "' in the message payload.");
            }

            // The payload's "OK", "Failed", "Rejected" or "Error" text is mapped to codes the same
            // way setHeaderResponseCode maps it going out.
            if(!isResponseCodeMatched(responseCodeFromRequest, messageProxy.getOtherInfo()))
            {
                throw new InvalidMessageError("responseCode header field '" + responseCodeFromRequest
                        + "' in the SOAP SendRequestMessage was inconsistent with the responseCode field '" + messageProxy.getOtherInfo()
                        + "' in the message payload.");
            }
        }
        else
        {
            // A response code on a payload without other-info text is rejected, just as a stray
            // responseTo is.
            if(StringUtils.isNotBlank(responseCodeFromRequest))
            {
                throw new InvalidMessageError("responseCode '" + responseCodeFromRequest
                        + "' in the SOAP SendRequestMessage was inconsistent with the message payload, which was an originating message and had no responseCode field defined.");
            }
        }

        String sendingApplicationFromRequest = header.getSendingApplication();
        // The sending application is compared only when both sides have one. If either side is
        // blank, the check passes.
        if((StringUtils.isNotBlank(messageProxy.getSendingApplication())) && StringUtils.isNotBlank(sendingApplicationFromRequest)
                && !messageProxy.getSendingApplication().equals(sendingApplicationFromRequest))
        {
            throw new InvalidMessageError("sendingApplication header field '" + sendingApplicationFromRequest
                    + "' in the SOAP SendRequestMessage was inconsistent with the sendingApplication field '"
                    + messageProxy.getSendingApplication() + "' in the message payload.");
        }

        // Like the sending application, the business transaction ids are compared only when both
        // are non-blank.
        String businessTxIdFromHeader = header.getBusinessTransactionId();
        String businessTxIdFromPayload = messageProxy.getBusinessTxId();
        // Compares the business transaction id added in the SOAP's message header and the business transaction in the message payload.
        if(StringUtils.isNotBlank(businessTxIdFromHeader) && StringUtils.isNotBlank(businessTxIdFromPayload)
                && !businessTxIdFromHeader.equals(businessTxIdFromPayload))
        {
            throw new InvalidMessageError("businessTransactionId header field '" + businessTxIdFromHeader
                    + "' in the SOAP SendRequestMessage was inconsistent with the businessTransactionId field '" + businessTxIdFromPayload
                    + "' in the message payload.");
        }

        // The header's processing id is read as its string value and compared with the payload's
        // first letter. This assumes convertToHMSMessageProxy, or a similar check, has already
        // made sure the header value is present.
        String processingIdFromRequest = header.getProcessingId().value();
        // The flag starts false, so a payload id beginning with a letter other than D, P or T
        // fails the check whatever the header says.
        boolean processingIdMatchedFlag = false;
        // Compares the processing id added in the SOAP's message header and the processing id in the message payload.
        if(StringUtils.isNotBlank(messageProxy.getProcessingId()))
        {
            // Only the payload's first letter matters. A payload value starting with D must meet
            // the header value of ProcessingId.D, and likewise for P and T.
            if(messageProxy.getProcessingId().startsWith("D"))
            {
                if(ProcessingId.D.value().equals(processingIdFromRequest))
                {
                    processingIdMatchedFlag = true;
                }
            }
            else if(messageProxy.getProcessingId().startsWith("P"))
            {
                if(ProcessingId.P.value().equals(processingIdFromRequest))
                {
                    processingIdMatchedFlag = true;
                }
            }
            else if(messageProxy.getProcessingId().startsWith("T"))
            {
                if(ProcessingId.T.value().equals(processingIdFromRequest))
                {
                    processingIdMatchedFlag = true;
                }
            }
        }
        else
        {
            // A blank payload processing id accepts any header value.
            processingIdMatchedFlag = true;
        }
        if(!processingIdMatchedFlag)
        {
            throw new InvalidMessageError("processingId header field '" + processingIdFromRequest
                    + "' in the SOAP SendRequestMessage was inconsistent with the processingId field '" + messageProxy.getProcessingId()
                    + "' in the message payload.");
        }

    }

    /**
     * Precondition: both arguments are non-blank, as compareHeader has already checked. An exact
     * match between the payload text and the code value is accepted first. After that, "OK"
     * matches only AA, "Failed" and "Rejected" match only AR, and "Error" matches only AE, all
     * ignoring case.
     */
    private boolean isResponseCodeMatched(String responseCodeFromRequest, String otherInfoFromPayload)
    {
        // This covers a payload that already holds a code value such as the AA constant's value,
        // which setHeaderResponseCode would have passed straight to valueOf.
        if(otherInfoFromPayload.equals(responseCodeFromRequest))
        {
            return true;
        }

        if(otherInfoFromPayload.equalsIgnoreCase("OK"))
        {
            if(responseCodeFromRequest.equals(AcknowledgementCode.AA.value()))
            {
                return true;
            }
            return false;
        }
        else if(otherInfoFromPayload.equalsIgnoreCase("Failed"))
        {
            if(responseCodeFromRequest.equals(AcknowledgementCode.AR.value()))
            {
                return true;
            }
            return false;
        }
        else if(otherInfoFromPayload.equalsIgnoreCase("Rejected"))
        {
            if(responseCodeFromRequest.equals(AcknowledgementCode.AR.value()))
            {
                return true;
            }
            return false;
        }
        else if(otherInfoFromPayload.equalsIgnoreCase("Error"))
        {
            if(responseCodeFromRequest.equals(AcknowledgementCode.AE.value()))
            {
                return true;
            }
            return false;
        }
        else
        {
            // Any other payload text that did not equal the code exactly is a mismatch.
            return false;
        }
    }

    /**
     * Looks up and compares the ZalnoRen EDI account resolved from two names respectively. If they do not match, throws a
     * ZalnoRenAddressException. Both of the names are passed in in the format of NamespaceId OR UniversalId/UniversalIdType. They can be
     * resolved to a ZalnoRen EDI account. They may be a ZalnoRen EDI account, a ZalnoRen EDI account alias, a ZalnoRen EDI namespace
     * ID, a ZalnoRen existing account or alias or a public account or alias.
     * 
     * @param profile
     * @param nameFromRequest
     * @param nameFromPayload
     * @param mailbox sender/recipient
     * @param connectionClient the connectionClient to use. If this parameter is null, a new connectionClient will be created inside the
     *            method for one-time request.
     * @throws ZalnoRenAddressException
     * @throws ConnectionException
     * @throws CommunicationException
     */
    private void compareEdiAccounts(UserProfile profile, Name nameFromRequest, Name nameFromPayload, String mailbox, ConnectionClient connectionClient)
            throws ZalnoRenAddressException, ConnectionException, CommunicationException
    {
        // Three paths, chosen from the request name. With a universal id of type HLKEDI, the id
        // itself is the account. With any other universal type, "id^type" is resolved through
        // lookupAlias and must resolve. With a namespace ID, it is looked up and used directly if
        // the lookup returns null. In every path the result must match mailbox according to
        // isMailboxSame.
        if(nameFromRequest.getUniversalID() != null && nameFromRequest.getUniversalIDType() != null
                && nameFromRequest.getUniversalID().trim().length() != 0 && nameFromRequest.getUniversalIDType().trim().length() != 0)
        {
            // The HLKEDI type is compared without regard to case. This path needs no lookup, so it
            // makes no connection.
            if(nameFromRequest.getUniversalIDType().equalsIgnoreCase("HLKEDI"))
            {
                String mailboxFromName = nameFromRequest.getUniversalID();
                if(!StructuredMessageBaseProcessor.isMailboxSame(mailboxFromName, mailbox))
                {
                    throw new ZalnoRenAddressException("The ZalnoRen EDI account '" + mailboxFromName
                            + "' resolved from the address field [namespaceId='" + nameFromRequest.getNamespaceID() + "';universalId='"
                            + nameFromRequest.getUniversalID() + "';universalIdType='" + nameFromRequest.getUniversalIDType()
                            + "'] of SOAP request does not match the ZalnoRen EDI account '" + mailbox + "' resolved from the address field "
                            + " [namespaceId='" + nameFromPayload.getNamespaceID() + "';universalId='" + nameFromPayload.getUniversalID()
                            + "';universalIdType='" + nameFromPayload.getUniversalIDType() + "'] of message payload");
                }
            }
            else
            {
                // The alias key is built in the same universalId^universalIdType form that
                // convertToHMSMessageProxy builds for incoming addresses.
                String mailboxFromName = lookupAlias(profile, nameFromRequest.getUniversalID() + '^' + nameFromRequest.getUniversalIDType(),
                        connectionClient); // resolve the alias
                // Unlike the namespace path, an unresolved universal address is an error, because
                // there is nothing to fall back to.
                if(mailboxFromName == null)
                {
                    throw new ZalnoRenAddressException("There is no ZalnoRen HMS EDI account associated with the address field [namespaceId='"
                            + nameFromRequest.getNamespaceID() + "';universalId='" + nameFromRequest.getUniversalID() + "';universalIdType='"
                            + nameFromRequest.getUniversalIDType() + "'] of SOAP request");
                }
                if(!StructuredMessageBaseProcessor.isMailboxSame(mailboxFromName, mailbox))
                {
                    throw new ZalnoRenAddressException("The ZalnoRen EDI account '" + mailboxFromName
                            + "' resolved from the address field [namespaceId='" + nameFromRequest.getNamespaceID() + "';universalId='"
                            + nameFromRequest.getUniversalID() + "';universalIdType='" + nameFromRequest.getUniversalIDType()
                            + "'] of SOAP request does not match the ZalnoRen EDI account '" + mailbox + "' resolved from the address field "
                            + " [namespaceId='" + nameFromPayload.getNamespaceID() + "';universalId='" + nameFromPayload.getUniversalID()
                            + "';universalIdType='" + nameFromPayload.getUniversalIDType() + "'] of message payload");
                }
            }
        }
        else
        {
            // A namespace ID may itself be an alias. If the lookup returns nothing, the ID is
            // taken as the account name. For example, an unaliased namespace ID is compared with
            // mailbox as it stands.
            String mailboxFromName = lookupAlias(profile, nameFromRequest.getNamespaceID(), connectionClient);
            if(mailboxFromName == null)
            {
                mailboxFromName = nameFromRequest.getNamespaceID(); // fall back to the namespaceId
            }
            if(!StructuredMessageBaseProcessor.isMailboxSame(mailboxFromName, mailbox))
            {
                throw new ZalnoRenAddressException("The ZalnoRen EDI account '" + mailboxFromName + "' resolved from the address field "
                        + "[namespaceId='" + nameFromRequest.getNamespaceID() + "';universalId='" + nameFromRequest.getUniversalID()
                        + "';universalIdType='" + nameFromRequest.getUniversalIDType() + "'] of SOAP request does not match the ZalnoRen EDI "
                        + "account '" + mailbox + "' resolved from the address field  " + "[namespaceId='" + nameFromPayload.getNamespaceID()
                        + "';universalId='" + nameFromPayload.getUniversalID() + "';universalIdType='" + nameFromPayload.getUniversalIDType()
                        + "'] of message payload");
            }
        }
    }

    /**
     * Looks up the alias, either a ZalnoRen namespace alias or a public alias. If found, return the corresponding ZalnoRen account. If not
     * found, return null. Only deals with ZalnoRen namespace alias and public alias.
     * 
     * @param profile
     * @param alias a ZalnoRen namespace alias or a public alias
     * @param connectionClient the connectionClient to use. If this parameter is null, a new connectionClient will be created inside the
     *            method for one-time request.
     * @return the corresponding ZalnoRen account if found. Otherwise, return null.
     * @throws ConnectionException
     * @throws CommunicationException
     */
    private String lookupAlias(UserProfile profile, String alias, ConnectionClient connectionClient) throws ConnectionException, CommunicationException
    {
        String accessLayerName = null;
        ConnectionClient tempConnectionClient;
        // A null client means a temporary one is made for this single lookup. A caller's client is
        // used instead, so its settings and identity apply to the lookup.
        if(connectionClient == null)
        {
            if(Debug.isDebugMode(this))
            {
                Debug.debug(this.getClass().getName() + ": create a new connectionClient");
            }
            tempConnectionClient = new ConnectionClient(); // creates a temp connectionClient
        }
        else
        {
            tempConnectionClient = connectionClient; // Use the caller's connectionClient
        }

        try
        {
            // The connection is opened for each lookup. compareHeader can therefore open and close
            // the same client twice, once for the sender and once for the recipient.
            tempConnectionClient.openConnection();
            accessLayerName = tempConnectionClient.sendAliasLookupRequest(profile, alias); // performs the lookup with one connection
        }
        catch(LDAPLookupException e)
        {
            // Directory lookup failures are turned into CommunicationException with the alias in
            // the message. Other exceptions from opening or sending pass through unchanged.
            throw new CommunicationException("Failed to check the ZalnoRen namespace alias '" + alias + "'", e);
        }
        finally
        {
            // Closes the connection in every case, including a client passed in by the caller, so
            // the client is left closed when this method returns.
            tempConnectionClient.closeConnection();
        }
        return accessLayerName;
    }

    /**
     * Gets a list of the restricted files
     * 
     * @return the list of the restricted files
     */
    private static String[] getRestrictedFiles()
    {
        // Runs once, from the static initialiser. A change to the setting after the class is
        // loaded does not affect the list.
        Properties props = new Properties();
        // The setting defaults to an empty string, so a missing entry still yields a value for the
        // property list to split.
        props.setProperty("client.restricted.files", SystemProfile.getProfileSetting("client.restricted.files", ""));
        // Entries may be separated by a vertical bar, comma, semicolon or space.
        String[] restrictedFileList = PropertiesUtils.getPropertyList(props, "client.restricted.files", "|,; ");

        // converting the restricted file strings to lowercase
        for(int idx = 0; idx < restrictedFileList.length; idx++)
        {
            // Entries are lowercased once here, so the list passed to
            // FileUtils.checkRestrictedFile holds only lowercase text.
            restrictedFileList[idx] = restrictedFileList[idx].toLowerCase();
        }

        return restrictedFileList;
    }

}
