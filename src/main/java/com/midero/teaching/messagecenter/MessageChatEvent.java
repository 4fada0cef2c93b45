/*
 * Event object mapped by Jackson from JSON keys "id", "status" and "text", with unknown keys
 * ignored. localState is excluded from JSON and set in code; the contact list fragment's
 * subscriber reloads its list when it is 0.
 */
package com.midero.teaching.messagecenter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageChatEvent {
    @JsonProperty("id")
    private String contactId;
    @JsonProperty("status")
    private int status;
    @JsonProperty("text")
    private MessageItemBean message;
    /**
     * Defaults to 0, which is the value the contact list treats as a request to reload.
     */
    @JsonIgnore
    private int localState = 0;

    public int getLocalState() {
        return localState;
    }

    public void setLocalState(int localState) {
        this.localState = localState;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public MessageItemBean getMessage() {
        return message;
    }

    public void setMessage(MessageItemBean message) {
        this.message = message;
    }

    /**
     * localState is left out of this text.
     */
    @Override
    public String toString() {
        return "MessageChatEvent{" +
                "contactId='" + contactId + '\'' +
                ", status='" + status + '\'' +
                ", message=" + message +
                '}';
    }
}
