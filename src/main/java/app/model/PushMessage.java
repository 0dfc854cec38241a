/*
 * Builds a push message record on top of BaseRecord. The constructors pass kind 0 up and map the
 * message onto the inherited fields: messageId goes to rank, title to label, content to detail and
 * timestamp to timestamp. The push-specific values stay in fields declared here.
 */
package app.model;

import java.sql.Timestamp;

/**
 * Kind 0 record. The static defaults are shared by every instance, and nothing here assigns them.
 */
public class PushMessage extends BaseRecord {
    public static int defaultIsRead;
    public static int defaultIsReadStatusSent;
    public int accountId;
    public int teacherId;
    public String schoolCode;
    public int referenceId;
    /**
     * isRead is set for each message by the constructor; the static defaultIsRead is a separate
     * value shared by the whole class.
     */
    public int isRead;
    public String fromModule;
    public String moduleRecordId;
    public String attachmentUrl;

    /**
     * The server id arrives as messageId and is kept in rank, so code that needs the message id
     * reads rank.
     */
    public PushMessage(int messageId, int accountId, int teacherId, String schoolCode, int referenceId, String title, String content, Timestamp timestamp, int isRead, int isReadStatusSent, String fromModule, String moduleRecordId, String attachmentUrl) {
        super(0);
        this.rank = messageId;
        this.accountId = accountId;
        this.teacherId = teacherId;
        this.schoolCode = schoolCode;
        this.referenceId = referenceId;
        this.label = title;
        this.detail = content;
        this.timestamp = timestamp;
        this.isRead = isRead;
        this.fromModule = fromModule;
        this.moduleRecordId = moduleRecordId;
        this.attachmentUrl = attachmentUrl;
    }

    /**
     * Same as the constructor above, but rank stays 0.
     */
    public PushMessage(int accountId, int teacherId, String schoolCode, int referenceId, String title, String content, Timestamp timestamp, int isRead, int isReadStatusSent, String fromModule, String moduleRecordId, String attachmentUrl) {
        super(0);
        this.accountId = accountId;
        this.teacherId = teacherId;
        this.schoolCode = schoolCode;
        this.referenceId = referenceId;
        this.label = title;
        this.detail = content;
        this.timestamp = timestamp;
        this.isRead = isRead;
        this.fromModule = fromModule;
        this.moduleRecordId = moduleRecordId;
        this.attachmentUrl = attachmentUrl;
    }
}
