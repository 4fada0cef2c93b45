/*
 * Holds a phase as a numeric id paired with a display string, each set and read through plain
 * accessors.
 */
package com.midero.uplus.model;

public class Phase {
    private int phaseId;
    private String phaseStr;
    public int getPhaseId() {
        return phaseId;
    }
    public void setPhaseId(int phaseId) {
        this.phaseId = phaseId;
    }
    public String getPhaseStr() {
        return phaseStr;
    }
    public void setPhaseStr(String phaseStr) {
        this.phaseStr = phaseStr;
    }
    
    /**
     * String conversion yields only the phase text, leaving out the id, and returns null until
     * setPhaseStr is called.
     */
    @Override
    public String toString() {
        return phaseStr;
    }
    
}
