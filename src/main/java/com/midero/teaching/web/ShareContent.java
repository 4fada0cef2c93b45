/*
 * Holds the data for one share action, filled by Jackson from JSON using the names in each
 * @JsonProperty and ignoring any keys it does not know, so extra server fields do not break
 * parsing. Every field comes from JSON except the bitmap, which callers attach afterwards through
 * setShareImg. Apart from that bitmap, the object is read-only once parsed.
 */
package com.midero.teaching.web;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ShareContent implements Serializable{
    @JsonProperty("type")
    private int type;
    @JsonProperty("title")
    private String title;
    @JsonProperty("content")
    private String content;
    @JsonProperty("image_url")
    private String imageUrl;
    @JsonProperty("target_url")
    private String targetUrl;
    @JsonProperty("target_url_forQQ")
    private String targetUrlForQQ;
    
    @JsonIgnore
    private transient Bitmap shareImg;
    
    @JsonProperty("activity_id")
    private String activityId;
    @JsonProperty("present_id")
    private String presentId;
    
    public String getActivityId() {
        return activityId;
    }
    public String getPresentId() {
        return presentId;
    }
    public int getType() {
        return type;
    }
    public String getTitle() {
        return title;
    }
    public String getContent() {
        return content;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public String getTargetUrl() {
        return targetUrl;
    }
    
    public Bitmap getShareImg() {
        return shareImg;
    }
    public void setShareImg(Bitmap shareImg) {
        this.shareImg = shareImg;
    }
    
    public String getTargetUrlForQQ() {
        return targetUrlForQQ;
    }
    @Override
    public String toString() {
        // Prints the bitmap through Bitmap's own toString and leaves out activityId and presentId.
        return "ShareContent [type="+type+", title=" + title + ", content=" + content + ", imageUrl=" + imageUrl + ", targetUrl=" + targetUrl + ", targetUrlForQQ=" + targetUrlForQQ + ", shareImg=" + shareImg + "]";
    }
}
