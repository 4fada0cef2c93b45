/*
 * Base class for bitmap filters that can be chained. apply runs the whole chain behind next first
 * and then this filter's process on that result, so the last filter in the chain runs first.
 */
package com.midero.uplus.effect;

import android.graphics.Bitmap;

public abstract class BitmapFilter {
    
    protected final String name;
    protected BitmapFilter next;
    
    public BitmapFilter() {
        this.name = getClass().getSimpleName();
    }
    
    protected abstract Bitmap process(Bitmap origin);
    
    public Bitmap apply(Bitmap origin) {
        if (next != null) {
            Bitmap filtered = next.apply(origin);
            return process(filtered);
        } else {
            return process(origin);
        }
        
    }
}
