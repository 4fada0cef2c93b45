/*
 * Highlight stroke; passes time, color and width unchanged to CanvasTimedStroke.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasHighlightStroke extends CanvasTimedStroke {
    public CanvasHighlightStroke(int eventTimeMs,int color,float width){
        super(eventTimeMs,color,width);
    }
}
