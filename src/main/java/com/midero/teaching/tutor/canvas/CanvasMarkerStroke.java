/*
 * Marker stroke; passes time, color and width unchanged to CanvasTimedStroke.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasMarkerStroke extends CanvasTimedStroke {
    public CanvasMarkerStroke(int eventTimeMs,int color,float width){
        super(eventTimeMs,color,width);
    }
}
