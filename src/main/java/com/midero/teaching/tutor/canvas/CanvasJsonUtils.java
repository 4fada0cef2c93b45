/*
 * Converts item lists to and from a JSON array, normalizing coordinates and widths by the canvas
 * size in CanvasSettings so data drawn at one size replays at another. Writing divides by width
 * and height, and reading multiplies back. Both directions can copy the array's inner text into
 * extra under canvas_data_content, and getDataHeader and getDataFooter supply the brackets that
 * turn such text back into an array. Errors are caught and printed, not thrown.
 */
package com.midero.teaching.tutor.canvas;

import android.graphics.PointF;
import android.text.TextUtils;

import com.midero.uplus.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasJsonUtils {

	/**
	 * x and stroke width are divided by the settings width, y by the height. Example: width 1000,
	 * height 750 and point (250, 375) are written as (0.25, 0.5). A zero width with any item, or a
	 * zero height with any point, yields a non-finite number that JSONObject rejects, so the
	 * method returns null.
	 */
	public static String toJson(List<CanvasItem> datas, CanvasSettings settings, Map<String, String> extra){

		String result = null;
		try {
			int width = settings.getWidth();
			int height = settings.getHeight();

			JSONArray canvasArray = new JSONArray();
			JSONObject canvasJson;
			CanvasItem data;
			JSONArray pointsArray;
			JSONObject pointJson;
			for(int i = 0; i < datas.size(); i++){
				data = datas.get(i);
				canvasJson = new JSONObject();
				// The object is added before it is filled; JSONArray keeps the reference, so the
				// later puts still appear in the output.
				canvasArray.put(canvasJson);
				canvasJson.put("type", data.getType());
				canvasJson.put("time", data.getTime());
				canvasJson.put("width", data.getWidth()/width);
				canvasJson.put("identity", data.getIdentity());
				if(CanvasUtils.isPictureTool(data.getType())){
					canvasJson.put("url", data.getUrl());
					canvasJson.put("zoom", data.getZoomStatus());
				}
				pointsArray = new JSONArray();
				canvasJson.put("points", pointsArray);
				for(PointF point : data.getPoints()){
					pointJson = new JSONObject();
					pointsArray.put(pointJson);
					pointJson.put("x", point.x/width);
					pointJson.put("y", point.y/height);
				}
			}
			result = canvasArray.toString();
			// extra receives the array content without its outer brackets
			if(extra != null && !TextUtils.isEmpty(result)){
				int start = result.indexOf('[');
				int end = result.lastIndexOf(']');
				if(start >= 0 && end > start){
					extra.put("canvas_data_content", result.substring(start + 1, end));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A null or malformed string, or any failure while parsing, returns whatever was built so far:
	 * an empty list at worst, never null.
	 */
	public static List<CanvasItem> fromJson(String json, CanvasSettings settings, Map<String, String> extra){
		List<CanvasItem> datas = new ArrayList<CanvasItem>();
		try {
			int width = settings.getWidth();
			int height = settings.getHeight();

			JSONArray canvasArray = new JSONArray(json);
			JSONObject canvasJson;
			CanvasItem data;
			JSONArray pointArray;
			JSONObject pointJson;
			int count = canvasArray.length();
			for(int i = 0; i < count; i++){
				canvasJson = canvasArray.getJSONObject(i);
				data = new CanvasItem();
				datas.add(data);

				data.setType(canvasJson.optInt("type"));
				data.setTime(canvasJson.optLong("time"));
				// A missing width falls back to the pen width, or to the eraser width for type
				// 3001; the fallback is divided by width and multiplied back, so it ends as the
				// plain config value. A stored 0.004 with width 1000 becomes 4.
				data.setWidth((float)(canvasJson.optDouble("width", (data.getType() == 3001) ?
										(CanvasConfig.ERASER_WIDTH / width) : (CanvasConfig.PEN_WIDTH / width))
											* width));
				data.setIdentity(canvasJson.optInt("identity"));
				if(CanvasUtils.isPictureTool(data.getType())){
					data.setUrl(canvasJson.optString("url"));
					data.setZoomStatus(canvasJson.optInt("zoom", 0));
				}
				// getJSONArray throws when points is absent; the item is already in the list, so
				// it is kept without points, parsing stops there, and the extra map is not filled.
				pointArray = canvasJson.getJSONArray("points");
				if(pointArray != null){
					int pcount = pointArray.length();
					for(int j = 0; j < pcount; j++){
						pointJson = pointArray.getJSONObject(j);
						// Reverses toJson: (0.25, 0.5) with width 1000 and height 750 gives (250,
						// 375), rebuilt through addPoint so the path is smoothed again.
						data.addPoint((float)(pointJson.optDouble("x") * width), (float)(pointJson.optDouble("y") * height));
					}
				}
			}

			// Stores the raw input's inner text, not a re-serialized form, and only after the
			// whole array parsed.
			if(extra != null && !TextUtils.isEmpty(json)){
				int start = json.indexOf('[');
				int end = json.lastIndexOf(']');
				if(start >= 0 && end > start){
					extra.put("canvas_data_content", json.substring(start + 1, end));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return datas;
	}

	
	/**
	 * Returns an opening bracket that, together with getDataFooter's closing one, rebuilds an
	 * array around canvas_data_content.
	 */
	public static String getDataHeader(CanvasSettings settings){
		String result = "[";
		AppLogger.debug("CanvasJsonUtils", "getCanvasDataHeader:"+result);
		return result;
	}
	
	public static String getDataFooter(){
		String result = "]";
		AppLogger.debug("CanvasJsonUtils", "getCanvasDataFoot:"+result);
		return result;
	}

	/**
	 * A read failure leaves json null, which fromJson turns into an empty list.
	 */
	public static List<CanvasItem> loadFromFile(String localFile, CanvasSettings ctx, Map<String, String> extra) {
		String json = null;
		try{
			json = FileUtils.readFileToString(new File(localFile), "UTF-8");
		}catch(IOException e){
			e.printStackTrace();
		}
		return fromJson(json, ctx, extra);
	}

}
