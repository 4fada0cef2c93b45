/*
 * Shape item that only forwards its event time to the CanvasTool constructor.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasShapeItem extends CanvasTool {
    public CanvasShapeItem(int eventTimeMs){
        super(eventTimeMs);
    }
}
