/*
 * Pairs a selected id with a selected flag; both have setters, but only the id can be read back.
 */
package com.midero.teaching.livelesson;

public class SelectionState {
    private String  selectedId;
    private boolean selected;


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public String getSelectedId() {
        return selectedId;
    }


    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }
}
