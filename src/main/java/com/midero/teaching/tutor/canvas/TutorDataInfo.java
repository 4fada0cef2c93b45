/*
 * Jackson-mapped record that points to an audio file, a canvas data file and picture URLs, along
 * with a display ratio and frame rate, under the snake_case keys below; unknown keys are ignored
 * on reading. Version, the two file names, the ratio and fps start with defaults that stay when a
 * JSON lacks those keys. Picture URLs, page count and both ids start as null or 0 and are filled
 * through the setters. toString lists every field for logging.
 */
package com.midero.teaching.tutor.canvas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TutorDataInfo {

    @JsonProperty("tutor_version")
    private int tutorVersion = 3;

    @JsonProperty("audio_path")
    private String audioPath = "audio.mp3";

    @JsonProperty("canvas_path")
    private String canvasPath = "canvas_data.json";

    /**
     * Width over height, 4/3 ≈ 1.333 by default, as for 1024x768.
     */
    @JsonProperty("wh_ratio")
    private float whRatio = 4.0f / 3.0f;
    @JsonProperty("fps")
    private int fps = 20;

    @JsonProperty("picture_urls")
    private List<String> pictureUrls;

    @JsonProperty("total_page_count")
    private int totalPageCount;

    @JsonProperty("id")
    private String tutorId;

    @JsonProperty("reserve_lesson_id")
    private String reserveLessonId;


    public void setPictureUrls(List<String> pictureUrls) {
        this.pictureUrls = pictureUrls;
    }

    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public void setTutorId(String tutorId) {
        this.tutorId = tutorId;
    }

    public void setReserveLessonId(String reserveLessonId) {
        this.reserveLessonId = reserveLessonId;
    }

    @Override
    public String toString() {
        return "TutorDataInfo{" +
                "tutorVersion=" + tutorVersion +
                ", pictureUrls=" + pictureUrls +
                ", audioPath='" + audioPath + '\'' +
                ", canvasPath='" + canvasPath + '\'' +
                ", whRatio=" + whRatio +
                ", fps=" + fps +
                ", totalPageCount=" + totalPageCount +
                ", id='" + tutorId + '\'' +
                ", reserveLessonId='" + reserveLessonId + '\'' +
                '}';
    }
}
