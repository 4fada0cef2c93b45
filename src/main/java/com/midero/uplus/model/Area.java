/*
 * Holds one area row as plain fields with no JSON mapping. Only areaId and areaName have getters;
 * the other fields are set but not read back here. toString makes the name the text of each picker
 * entry.
 */
package com.midero.uplus.model;

/**
 * 一行 area 表：省或市。
 */
public class Area {
    /**
     * Child areas point at this value through their parentId.
     */
    private int areaId;
    /** 层级：省、市 */
    private int areaLevel;
    private String areaName;
    private String areaNum;
    private int areaOrder;
    /** 上一级地区的 areaId */
    private int parentId;
    private String areaPostcode;

    public int getAreaId() {
        return areaId;
    }
    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }
    public void setAreaLevel(int areaLevel) {
        this.areaLevel = areaLevel;
    }
    public String getAreaName() {
        return areaName;
    }
    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
    public void setAreaNum(String areaNum) {
        this.areaNum = areaNum;
    }
    public void setAreaOrder(int areaOrder) {
        this.areaOrder = areaOrder;
    }
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public void setAreaPostcode(String areaPostcode) {
        this.areaPostcode = areaPostcode;
    }

    /**
     * The display text, as shown by the area picker wheels.
     */
    @Override
    public String toString() {
        // Returns null when setAreaName was never called.
        return areaName;
    }

}
