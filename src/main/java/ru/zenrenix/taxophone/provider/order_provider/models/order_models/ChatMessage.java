/*
 * Models one chat message of an order conversation, mapped to and from JSON through Gson
 * annotations: id, sender and receiver side, text and a time string map to JSON keys, and a status
 * sits alongside them. Messages are compared by id alone, and text is trimmed when read.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatMessage {

    @Keep
    public enum SenderType {
        @SerializedName("client")
        CLIENT,
        @SerializedName("driver")
        DRIVER
    }

    @Keep
    public enum Status {
        DELIVERED,
        READ,
        SENDING,
        ERROR
    }

    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("sender_type")
    @Expose
    private SenderType senderType;

    @SerializedName("receiver_type")
    @Expose
    private SenderType receiverType;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("time")
    @Expose
    private String time;

    private Status status;

    public ChatMessage(long id, SenderType senderType, SenderType receiverType, String text, String time, Status status) {
        this.id = id;
        this.senderType = senderType;
        this.receiverType = receiverType;
        this.text = text;
        this.time = time;
        this.status = status;
    }

    /**
     * Builds a draft message: id stays 0, and sender, receiver, time and status stay null until
     * the setters fill them.
     */
    public ChatMessage(String text) {
        this.id = 0;
        this.text = text;
    }

    /**
     * text must not be null here, because trim is called on it directly; for example, "  hi \n"
     * comes back as "hi".
     */
    public String getText() {
        // убираем лишние символы в начале и конце
        return this.text.trim();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public String getDateTime() {
        return time;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    /**
     * Equality rests on id only, so two drafts that are both still at id 0 compare equal whatever
     * their text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage) o;

        return getId() == that.getId();
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", senderType=" + senderType +
                ", receiverType=" + receiverType +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", status=" + status +
                '}';
    }
}
