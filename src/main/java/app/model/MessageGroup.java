/*
 * Carries one message_group row. The constructors set every field but recordId from their
 * arguments. The setters let a group's details change after construction, while its ids, user and
 * school stay as built.
 */
package app.model;

import java.util.Date;

/**
 * A message_group row: a chat group of one user (AppUserInfoID) at one school.
 */
public class MessageGroup {
    public int recordId;
    public String name;
    public String description;
    public int groupId;
    public Date latestMessageDate;
    public int userId;
    public String schoolCode;
    public int communicationMode;
    public int type;
    public int apiVersion;

    /**
     * Arguments are stored in field order without checks.
     */
    public MessageGroup(int recordId, String name, String description, int groupId, Date latestMessageDate, int userId, String schoolCode, int communicationMode, int type, int apiVersion) {
        this.recordId = recordId;
        this.name = name;
        this.description = description;
        this.groupId = groupId;
        this.latestMessageDate = latestMessageDate;
        this.userId = userId;
        this.schoolCode = schoolCode;
        this.communicationMode = communicationMode;
        this.type = type;
        this.apiVersion = apiVersion;
    }

    /**
     * recordId stays 0 until the row is inserted.
     */
    public MessageGroup(String name, String description, int groupId, Date latestMessageDate, int userId, String schoolCode, int communicationMode, int type, int apiVersion) {
        this.name = name;
        this.description = description;
        this.groupId = groupId;
        this.latestMessageDate = latestMessageDate;
        this.userId = userId;
        this.schoolCode = schoolCode;
        this.communicationMode = communicationMode;
        this.type = type;
        this.apiVersion = apiVersion;
    }

    /**
     * Only name, description, communicationMode, type and apiVersion have setters; recordId,
     * groupId, userId and schoolCode change only through direct field writes.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCommunicationMode(int communicationMode) {
        this.communicationMode = communicationMode;
    }

    /**
     * setGroupType writes the field type and setGroupApiVersion writes apiVersion, so a search for
     * these field names' setters will not find them.
     */
    public void setGroupType(int type) {
        this.type = type;
    }

    public void setGroupApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }
}
