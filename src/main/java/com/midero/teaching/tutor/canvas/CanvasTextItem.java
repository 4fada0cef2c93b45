/*
 * Text item that only forwards its event time to the CanvasTool constructor.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasTextItem extends CanvasTool {
    public CanvasTextItem(int eventTimeMs){
        super(eventTimeMs);
    }
}
