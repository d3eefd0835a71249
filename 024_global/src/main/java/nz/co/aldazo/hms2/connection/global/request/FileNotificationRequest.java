package nz.co.aldazo.hms2.connection.global.request;

/** Base notification request about a file sent or received */
public class FileNotificationRequest extends NotificationRequest {
}
