/*
 * Pairs a message with its creation time and a priority number; the constructor's timestamp
 * argument is stored as createdAt.
 */
package app.model;

import java.sql.Timestamp;

public class TimedMessage {

    public Timestamp createdAt;
    public String message;
    public int priority;

    public TimedMessage(Timestamp timestamp, String message, int priority){
        this.createdAt = timestamp;
        this.message = message;
        this.priority = priority;
    }

    public String getMessage() {
        return message;
    }
}
