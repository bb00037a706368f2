/*
 * Holds one message record: contact identity, text, type, time and count as plain strings, plus an
 * optional image, each read and written through its own getter and setter. Instances are
 * Serializable and can be written whole, but the image is left out of that copy.
 */
package com.vellavex.wrapper;

import android.graphics.Bitmap;

import java.io.Serializable;

public class SmrMessageWrapper implements Serializable {

    /**
     * Fixed version number; changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID=1L;

    /**
     * Defaults to 0 until setId is called; nothing here enforces uniqueness.
     */
    private int id;

    private String ContactId;

    private String ContactNumber;

    private String ContactName;

    private String SmrMessage;

    private String SmrType;

    private String SmrTime;

    /**
     * Stored as text, so callers must parse it before doing arithmetic.
     */
    private String SmrCount;

    /**
     * A Bitmap can't be serialized, so a serialized copy carries no image.
     */
    private transient Bitmap SmrImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContactId() {
        return ContactId;
    }

    public void setContactId(String contactId) {
        ContactId = contactId;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        ContactNumber = contactNumber;
    }

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getSmrMessage() {
        return SmrMessage;
    }

    public void setSmrMessage(String smrMessage) {
        SmrMessage = smrMessage;
    }

    public String getSmrType() {
        return SmrType;
    }

    public void setSmrType(String smrType) {
        SmrType = smrType;
    }

    public String getSmrTime() {
        return SmrTime;
    }

    public void setSmrTime(String smrTime) {
        SmrTime = smrTime;
    }

    public String getSmrCount() {
        return SmrCount;
    }

    public void setSmrCount(String smrCount) {
        SmrCount = smrCount;
    }

    /**
     * Returns null if never set, and after deserialization because the field is transient.
     */
    public Bitmap getSmrImage() {
        return SmrImage;
    }

    public void setSmrImage(Bitmap smrImage) {
        SmrImage = smrImage;
    }

}
