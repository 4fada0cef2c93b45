/*
 * Jackson-mapped flags that a page reports about itself: share controls the share button and shake
 * the accelerometer listener. Each flag is false when its key is absent or when the object is
 * created empty.
 */
package com.midero.teaching.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MsgAvailableOpt {
    @JsonProperty("share")
    private boolean share;

    @JsonProperty("scratch_paper")
    private boolean scratchPaper;

    @JsonProperty("shake")
    private boolean shake;

    public boolean isShare() {
        return share;
    }

    public boolean isShake() {
        return shake;
    }

    @Override
    public String toString() {
        return "MsgAvailableOpt [share=" + share + ", scratchPaper=" + scratchPaper + ", shake=" + shake
                + "]";
    }
}
