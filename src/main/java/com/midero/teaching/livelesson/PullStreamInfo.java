/*
 * Holds the RTMP pull URL read from JSON by Jackson, with unknown keys ignored; LessonItemBean
 * keeps one as its lessonChannel.
 */
package com.midero.teaching.livelesson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PullStreamInfo implements Serializable{

    
    @JsonProperty("rtmp_pull_url")
    private String rtmpPullUrl;

    public String getRtmpPullUrl() {
        return rtmpPullUrl;
    }
    
}
