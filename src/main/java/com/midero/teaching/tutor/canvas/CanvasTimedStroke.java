/*
 * Stroke that adds a pen color and width to the event time it forwards to CanvasTool; both are
 * fixed at construction and read back through getters.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasTimedStroke extends CanvasTool {
    private int penColor;
    private float penWidth;

    public CanvasTimedStroke(int eventTimeMs,int color,float width){
        super(eventTimeMs);
        this.penColor=color;
        this.penWidth=width;
    }

    public int getPenColor() {
        return penColor;
    }

    public float getPenWidth() {
        return penWidth;
    }
}
