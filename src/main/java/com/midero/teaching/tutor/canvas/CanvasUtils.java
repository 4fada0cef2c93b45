/*
 * Static helpers for the canvas: building the default settings with its tool set, classifying
 * picture types, configuring a Paint for a tool, and computing picture rectangles. The rectangles
 * use the sizes in CanvasConfig, which derive from the same PAGE_WIDTH as the pen and eraser, so
 * picture placement matches their scale.
 */
package com.midero.teaching.tutor.canvas;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

public class CanvasUtils {
	
	/**
	 * Registers twelve tools under distinct ids, so no addTool call replaces another; the debug
	 * lines log the screen size and the derived sizes.
	 */
	public static CanvasSettings createToolSet(){
		CanvasSettings settings = new CanvasSettings();
		
		settings.setScale(1.3333334f);
		settings.setPageCount(20);
		settings.setCurrentPage(CanvasConfig.PAGE_BG_COLOR);
		
		// Ids 1001 to 2003 share PEN_WIDTH and differ only in color; 3001 uses the page background
		// color and the eraser width.
		settings.addTool(new CanvasHighlightStroke(1001, CanvasConfig.PEN_STU_ONE_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasHighlightStroke(1002, CanvasConfig.PEN_STU_TWO_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasHighlightStroke(1003, CanvasConfig.PEN_STU_THREE_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasHighlightStroke(2001, CanvasConfig.PEN_TEA_ONE_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasHighlightStroke(2002, CanvasConfig.PEN_TEA_TWO_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasHighlightStroke(2003, CanvasConfig.PEN_TEA_THREE_COLOR, CanvasConfig.PEN_WIDTH));
		settings.addTool(new CanvasMarkerStroke(3001, CanvasConfig.PAGE_BG_COLOR, CanvasConfig.ERASER_WIDTH));
		settings.addTool(new CanvasTextItem(3011));
		settings.addTool(new CanvasShapeItem(3021));
		settings.addTool(new CanvasShapeItem(3022));
		settings.addTool(new CanvasShapeItem(3023));
		settings.addTool(new CanvasPlainItem(3031));
		
		AppLogger.debug("CanvasUtils", "UplusConfig.SCREEN_WIDTH:"+AppConfig.sScreenWidth);
		AppLogger.debug("CanvasUtils", "UplusConfig.SCREEN_HEIGH:"+AppConfig.sScreenHeight);
		AppLogger.debug("CanvasUtils", "CanvasConfig.PAGE_WIDTH:"+CanvasConfig.PAGE_WIDTH);
		AppLogger.debug("CanvasUtils", "CanvasConfig.PEN_WIDTH:"+CanvasConfig.PEN_WIDTH);
		AppLogger.debug("CanvasUtils", "CanvasConfig.ERASER_WIDTH:"+CanvasConfig.ERASER_WIDTH);
		AppLogger.debug("CanvasUtils", "CanvasConfig.PICTURE_DISPLAY_WIDTH:"+CanvasConfig.PICTURE_DISPLAY_WIDTH);
		
		return settings;
	}
	
	/**
	 * Types 3021 to 3023 are pictures; any other type returns false.
	 */
	public static boolean isPictureTool(int type){
		return type == 3021 || type == 3022 || type == 3023;
	}
	
	/**
	 * A null paint gets fresh defaults for smooth round strokes; a passed-in paint keeps
	 * everything not touched below. CanvasTimedStroke tools get their color, and a
	 * CanvasMarkerStroke or CanvasPlainItem gets CLEAR mode, which clears pixels to transparent
	 * instead of painting. A null tool, or any other tool type, leaves the paint as it came in.
	 */
	public static Paint applyToolPaint(CanvasTool tool, Paint paint){
		if(paint == null){
			paint = new Paint();
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
		
		if(tool != null){
			if(tool instanceof CanvasTimedStroke){
				CanvasTimedStroke penTool = (CanvasTimedStroke) tool;
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(penTool.getPenColor());
				
				if(tool instanceof CanvasMarkerStroke){
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}else{
					// Resetting the mode matters when a paint that last drew with CLEAR is reused
					// for a normal pen.
					paint.setXfermode(null);
				}
			}else if(tool instanceof CanvasPlainItem){
				paint.setStyle(Paint.Style.FILL);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
		}
		
		return paint;
	}

	/**
	 * Left-side slot. With PAGE_WIDTH 1000 it spans (16,81) to (524,462).
	 */
	public static Rect getPictureDisplayRect() {
		Rect ret = new Rect(0, 0, CanvasConfig.PICTURE_DISPLAY_WIDTH, CanvasConfig.PICTURE_DISPLAY_HEIGHT);
		ret.offsetTo(CanvasConfig.PICTURE_OFFSET_X, CanvasConfig.PICTURE_OFFSET_Y);
		
		AppLogger.debug("CanvasUtils", "getPictureDisplayRect " + ret);
		return ret;
	}
	
	/**
	 * Mirrors the slot to the right edge: with PAGE_WIDTH 1000 the left edge is (int)(1000-508-16)
	 * = 476, giving (476,81) to (984,462).
	 */
	public static Rect getTeacherPictureDisplayRect() {
		Rect ret = new Rect(0, 0, CanvasConfig.PICTURE_DISPLAY_WIDTH, CanvasConfig.PICTURE_DISPLAY_HEIGHT);
		ret.offsetTo((int)(CanvasConfig.PAGE_WIDTH
				 - CanvasConfig.PICTURE_DISPLAY_WIDTH
				 - CanvasConfig.PICTURE_OFFSET_X), CanvasConfig.PICTURE_OFFSET_Y);
		
		AppLogger.debug("CanvasUtils", "getTeacherPictureDisplayRect " + ret);
		return ret;
	}

	/**
	 * Scales the given rect in place and returns the same instance. Only right and bottom are
	 * multiplied and truncated to int, so the rect shrinks or grows about its unchanged top-left:
	 * (0,0,400,300) with scale 0.5 becomes (0,0,200,150). The scale comes from the library's
	 * FIT_INSIDE computation against width by height.
	 */
	public static Rect scaleProblemPicture(Rect rect, int width, int height) {
		AppLogger.debug("CanvasUtils", "getProblemPictureScale old size:"+rect);
		ImageSize oldSize = new ImageSize(rect.width(), rect.height());
		ImageSize maxSize = new ImageSize(width, height);
		ViewScaleType scaleType = ViewScaleType.FIT_INSIDE;
		float scale = ImageSizeUtils.computeImageScale(oldSize, maxSize, scaleType, true);
		rect.right *= scale;
		rect.bottom *= scale;
		AppLogger.debug("CanvasUtils", "getProblemPictureScale new size:"+rect);
		return rect;
	}
}
