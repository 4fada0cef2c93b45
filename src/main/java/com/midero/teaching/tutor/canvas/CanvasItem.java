/*
 * Represents one drawable canvas element: a stroke built point by point into both a point list and
 * a smoothed Path, or a picture whose two points mark its rectangle. Only time, type and url carry
 * JSON annotations; CanvasJsonUtils writes width, identity, zoom and points itself. addPoint and
 * setPosition keep the points, the path and the position in step, and zoom is a 0/1 flag.
 */
package com.midero.teaching.tutor.canvas;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CanvasItem{
	
	/**
	 * Points are in canvas pixels; the list and the path grow together in addPoint and are cleared
	 * together in setPosition.
	 */
	private List<PointF> points = new ArrayList<PointF>();

	@JsonProperty("time")
	private long time;
	
	@JsonProperty("type")
	private int type;//type	int	数据的类型,见类型定义
	
	private Path path = new Path();
	
	private PointF lastPoint;

	private Rect position;
	
	private Rect zoomButtonPosition;
	
	private float angle;
	
	@JsonProperty("url")
	private String url;

	private Bitmap bitmap;

	private int zoomStatus = 0;

	private int identity;

	private float width;
	
	/**
	 * The first point, or the first after setPosition clears lastPoint, only moves the pen. Each
	 * later point adds a quadratic segment: previous (0,0) and new (10,20) give control (5,10) and
	 * end (10,20).
	 */
	public void addPoint(float x, float y){
		if(lastPoint == null){
			path.moveTo(x, y);
		}else{
			// smooth the stroke through the midpoint of the last segment
			path.quadTo((lastPoint.x + x) / 2.0f, (lastPoint.y + y) / 2.0f,  x, y);
		}
		lastPoint = new PointF(x, y);
		points.add(lastPoint);
	}
	public PointF getLastPoint(){
		return lastPoint;
	}
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public Path getPath() {
		return path;
	}
	public List<PointF> getPoints() {
		return points;
	}
	/**
	 * Built lazily only when exactly two points exist, with the first as top-left and the second
	 * as bottom-right, rounded to ints; with any other count and no prior setPosition it returns
	 * null. Once cached, it is not rebuilt by later addPoint calls.
	 */
	public Rect getPosition() {
		if(position == null){
			if(points.size() == 2){
				position = new Rect();
				position.set(Math.round(points.get(0).x), Math.round(points.get(0).y), Math.round(points.get(1).x), Math.round(points.get(1).y));
			}
		}
		return position;
	}
	
	/**
	 * Replaces all geometry: clearing lastPoint makes the next addPoint a moveTo, and a non-null
	 * rect is stored as two points so getPoints and the path match it; null leaves the item with
	 * no points.
	 */
	public void setPosition(Rect position){
		this.position = position;
		points.clear();
		path.reset();
		lastPoint = null;
		if(position != null){
			addPoint(position.left, position.top);
			addPoint(position.right, position.bottom);
		}
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/**
	 * Picture types count as empty when the URL is null or empty, all other types when no point
	 * was added.
	 */
	public boolean isContentEmpty(){
		return CanvasUtils.isPictureTool(type) ? TextUtils.isEmpty(url) : (points.isEmpty());
	}
	
	private String pointsToString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for(PointF point : points){
			sb.append("[" + point.x + "," + point.y + "]");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public int getPointCount() {
		return points.size();
	}
	@Override
	public String toString() {
		return "CanvasData [time=" + time + ", toolType=" + type + ", points="
				+ pointsToString() + ", position=" + position + ", zoomBtnPosition="
				+ zoomButtonPosition + ", angle=" + angle + ", url=" + url + ", zoomStatus="
				+ zoomStatus + ", identity=" + identity + ", width=" + width + "]";
	}
	public Rect getZoomButtonPosition() {
		return zoomButtonPosition;
	}
	
	public void setZoomButtonPosition(Rect zoomButtonPosition) {
		this.zoomButtonPosition = zoomButtonPosition;
	}	

	/**
	 * Any value other than 0, including one set through setZoomStatus, toggles to 0.
	 */
	public void toggleZoomStatus() {
		if(zoomStatus == 0){
			zoomStatus = 1;
		}else{
			zoomStatus = 0;
		}
	}
	
	public boolean isZoomed(){
		return zoomStatus == 1;
	}

	public int getZoomStatus() {
		return zoomStatus;
	}
	public void setZoomStatus(int zoomStatus) {
		this.zoomStatus = zoomStatus;
	}
	public int getIdentity() {
		return identity;
	}
	public void setIdentity(int identity) {
		this.identity = identity;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
}
