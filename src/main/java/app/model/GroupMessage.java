package app.model;

import java.util.Date;

/**
 * A group_message row. id is the local AppGroupMessageID, messageId the server MessageID, type the
 * RecordType ("T" text, "I" image, "F" file, "A" audio) and groupId the local AppMessageGroupID.
 */
public class GroupMessage {
    public int id;
    public int messageId;
    public String content;
    public int readStatus;
    public String type;
    public Date date;
    public int senderId;
    public int groupId;

    public GroupMessage(int id, int messageId, String content, int readStatus, String type, Date date, int senderId, int groupId) {
        this.id = id;
        this.messageId = messageId;
        this.content = content;
        this.readStatus = readStatus;
        this.type = type;
        this.date = date;
        this.senderId = senderId;
        this.groupId = groupId;
    }

    /**
     * id stays 0 until the row is stored.
     */
    public GroupMessage(int messageId, String content, int readStatus, String type, Date date, int senderId, int groupId) {
        this.messageId = messageId;
        this.content = content;
        this.readStatus = readStatus;
        this.type = type;
        this.date = date;
        this.senderId = senderId;
        this.groupId = groupId;
    }
}
