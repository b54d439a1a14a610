/*
 * A personal message with subject, text, sender, sent and read dates and an id, as a serializable
 * bean filled through setters after the no-argument constructor.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class MyMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String subject;
    private String messageText;
    private User from;
    /**
     * Both dates are stored and returned as the same Date references, so editing one from outside
     * changes this message.
     */
    private Date dateSent;
    private Date dateRead;
    /**
     * Boxed and without a default, so getId returns null on a new message.
     */
    private Integer id;

    public MyMessage() {

    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public User getFrom() {
        return from;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * Null while the message is unread.
     */
    public Date getDateRead() {
        return dateRead;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateRead(Date dateRead) {
        this.dateRead = dateRead;
    }
}
