/*
 * Serializable status value that wraps one RequestProperty text. It has shared constants for
 * connection outcomes such as talking, migration results, conversation results, and call or
 * connect failures. Instances can also be built from a RequestProperty, a String or nothing, and
 * setText can replace the text later, so the shared constants can still be changed.
 */
package nz.co.aldazo.hms2.connection.global.request;

import java.io.Serializable;

/**
 * equals is not overridden, so a status equals a constant only when it is that same instance, even
 * if the two texts match.
 */
public final class ConnectionStatusType implements Serializable {
    private RequestProperty text;

    public static final ConnectionStatusType TALKING =
            new ConnectionStatusType("Talking");
    public static final ConnectionStatusType MIGRATING =
            new ConnectionStatusType("Migrating");
    public static final ConnectionStatusType MIGRATION_COMPLETED =
            new ConnectionStatusType("Migration completed");
    public static final ConnectionStatusType MIGRATION_FAILED =
            new ConnectionStatusType("Migration failed");
    public static final ConnectionStatusType CONVERSATION_COMPLETE =
            new ConnectionStatusType("Conversation complete");
    public static final ConnectionStatusType CONVERSATION_INCOMPLETE =
            new ConnectionStatusType("Conversation incomplete");
    public static final ConnectionStatusType CALLED_FAILED =
            new ConnectionStatusType("Call failed");
    public static final ConnectionStatusType CONNECT_FAILED =
            new ConnectionStatusType("Connect failed");
    public static final ConnectionStatusType CERTIFICATES_NOT_ACTIVATED =
            new ConnectionStatusType("Certificates Not Activated");

    static final long serialVersionUID = 5425925451195816577L;

    public ConnectionStatusType(RequestProperty s) {
        text = s;
    }

    public ConnectionStatusType(String s) {
        text = new RequestProperty(s);
    }

    /**
     * This constructor leaves text null, and toString then returns the four-letter string "null".
     * DisconnectedNotificationRequest starts with an instance built this way.
     */
    public ConnectionStatusType() {
    }

    public void setText(RequestProperty t) {
        text = t;
    }

    public RequestProperty getText() {
        return text;
    }

    @Override
    public String toString() {
        if (text != null)
            return text.toString();
        return "null";
    }
}
