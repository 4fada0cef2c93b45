/*
 * Pairs a grade id with its label and has no JSON mapping. toString returns the label, or null
 * when it was never set.
 */
package com.midero.uplus.model;

public class Grade {
    private int gradeId;
    private String gradeStr;
    public int getGradeId() {
        return gradeId;
    }
    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }
    public String getGradeStr() {
        return gradeStr;
    }
    public void setGradeStr(String gradeStr) {
        this.gradeStr = gradeStr;
    }

    /**
     * The display text, as shown by the grade picker wheel.
     */
    @Override
    public String toString() {
        return gradeStr;
    }

}
