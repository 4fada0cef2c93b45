/*
 * Jackson-bound list of card packages plus an activation count and three int state values read
 * from primary_state, junior_state and senior_state. Unknown keys are ignored. Without
 * @JsonProperty, activateCount and pkgList use Jackson's default names taken from their getters
 * and setters, activateCount and pkgList. Values are stored with no checks.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentCardPackageList {

    private int activateCount;
    private List<CardPackage> pkgList;

    /**
     * Returns the stored list reference, which is null when pkgList was not supplied.
     */
    public List<CardPackage> getPkgList() {
        return pkgList;
    }

    public void setPkgList(List<CardPackage> pkgList) {
        this.pkgList = pkgList;
    }

    @JsonProperty("primary_state")
    private int primaryState;

    @JsonProperty("junior_state")
    private int juniorState;

    @JsonProperty("senior_state")
    private int seniorState;

    public int getPrimaryState() {
        return primaryState;
    }

    public void setPrimaryState(int primaryState) {
        this.primaryState = primaryState;
    }

    public int getJuniorState() {
        return juniorState;
    }

    public void setJuniorState(int juniorState) {
        this.juniorState = juniorState;
    }

    public int getSeniorState() {
        return seniorState;
    }

    public void setSeniorState(int seniorState) {
        this.seniorState = seniorState;
    }

    public int getActivateCount() {
        return activateCount;
    }

    public void setActivateCount(int activateCount) {
        this.activateCount = activateCount;
    }

    /**
     * pkgList prints through each CardPackage's toString.
     */
    @Override
    public String toString() {
        return "StudentCardPackageList [activateCount=" + activateCount + ", pkgList=" + pkgList + ", primaryState="
                + primaryState + ", juniorState=" + juniorState + ", seniorState=" + seniorState + "]";
    }

}
