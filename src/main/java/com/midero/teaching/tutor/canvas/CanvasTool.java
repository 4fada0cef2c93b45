/*
 * Base tool holding only the integer id that CanvasSettings uses as its registry key.
 */
package com.midero.teaching.tutor.canvas;

public class CanvasTool {

	private int id;
	
	public CanvasTool(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
