package com.sollavo.v2.common;

/**
 * One chat message as it is stored under a station's room. The time is epoch milliseconds; the
 * id is the message's key in the database and is not stored with it.
 */
public class ChatMessage {

    private String message;
    private String user;
    private String avatar;
    private long time;
    private transient String id;

    public ChatMessage() {
    }

    public ChatMessage(String message, String user, String avatar) {
        this.message = message;
        this.user = user;
        this.avatar = avatar;
        this.time = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public String getUser() {
        return user;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }
}
