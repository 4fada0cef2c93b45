/*
 * Carries a message id with raw string content, a key-value content map, or neither, depending on
 * which constructor is used. getContentValue returns null while no map exists, and putContentValue
 * creates a HashMap on first use and returns the key's previous value.
 */
package com.midero.uplus.event;

import java.util.HashMap;
import java.util.Map;

/**
 * XMPP消息事件
 */
public class XmppMessageEvent {
    private String id;
    private String content;
    private Map<String, Object> contentMap;

    public XmppMessageEvent(String id, String content) {
        this.id = id;
        this.content = content;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later putContentValue calls write
     * into that same map.
     */
    public XmppMessageEvent(String id, Map<String, Object> contentMap) {
        this.id = id;
        this.contentMap = contentMap;
    }

    public XmppMessageEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public Object getContentValue(String key) {
        return (null != contentMap) ? contentMap.get(key) : null;
    }

    /**
     * 存储一些数据
     */
    public Object putContentValue(String key, Object value) {
        ensureContentMap();
        return this.contentMap.put(key, value);
    }

    private void ensureContentMap() {
        if (null == contentMap) {
            this.contentMap = new HashMap<String, Object>();
        }
    }

    @Override
    public String toString() {
        return "XmppMessageEvent [id=" + id + ", content=" + content + ", contentMap=" + contentMap + "]";
    }

}
