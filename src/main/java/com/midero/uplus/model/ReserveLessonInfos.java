/*
 * Jackson-bound page of reserved lessons: items holds the ReserveLessonInfo records, and
 * paginate_zone, paginate_id and has_more carry the paging values exactly as received. Nothing
 * here interprets or advances those values.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**定义预定课件集合信息 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReserveLessonInfos implements Serializable
{

    /** 前段分页查询游标定位 */
    @JsonProperty("paginate_zone")
    private int paginateZone;

    /** 前段分页查询起始游标 */
    @JsonProperty("paginate_id")
    private String paginated;

    /** 是否有更多的数据 */
    @JsonProperty("has_more")
    private boolean hasore;

    /** 集合对象 */
    @JsonProperty("items")
    private ArrayList<ReserveLessonInfo> items;

    public int getPaginateZone() {
        return paginateZone;
    }

    public void setPaginateZone(int paginateZone) {
        this.paginateZone = paginateZone;
    }

    /**
     * Returns the value of the paginate_id key; it is null when that key is absent.
     */
    public String getPaginated() {
        return paginated;
    }

    public void setPaginated(String paginated) {
        this.paginated = paginated;
    }

    /**
     * Returns false when has_more is missing from the JSON, since boolean fields default to false.
     */
    public boolean isHasore() {
        return hasore;
    }

    public void setHasore(boolean hasore) {
        this.hasore = hasore;
    }

    /**
     * Returns the stored list itself; it is null when items is absent rather than empty.
     */
    public ArrayList<ReserveLessonInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<ReserveLessonInfo> items) {
        this.items = items;
    }

    /**
     * Nested items print through ReserveLessonInfo.toString, so each record appears in full.
     */
    @Override
    public String toString() {
        return "ReserveLessonInfos{" +
                "paginateZone=" + paginateZone +
                ", paginated='" + paginated + '\'' +
                ", hasore=" + hasore +
                ", items=" + items +
                '}';
    }
}
