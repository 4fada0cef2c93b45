/*
 * Canvas item that only forwards its event time to the CanvasTool constructor.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasPlainItem extends CanvasTool {
    public CanvasPlainItem(int eventTime){
        super(eventTime);
    }
}
