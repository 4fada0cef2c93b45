/*
 * A mutable holder for canvas scale, page count, current page, pixel size and a tool registry
 * keyed by tool id. CanvasJsonUtils divides and multiplies by width and height, so both must be
 * set to the canvas size before any conversion.
 */
package com.midero.teaching.tutor.canvas;

import java.util.HashMap;
import java.util.Map;

public class CanvasSettings {

	private float scale;
	
	private Map<Integer, CanvasTool> tools = new HashMap<Integer, CanvasTool>();
	
	private int pageCount;
	
	private int currentPage;
	
	private int width;
	private int height;

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
	/**
	 * Returns null for an id that was never added.
	 */
	public CanvasTool getTool(Integer toolType){
		return tools.get(toolType);
	}
	
	/**
	 * A tool whose id is already present replaces the old one, which is returned; otherwise the
	 * result is null.
	 */
	public CanvasTool addTool(CanvasTool tool){
		return tools.put(tool.getId(), tool);
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
