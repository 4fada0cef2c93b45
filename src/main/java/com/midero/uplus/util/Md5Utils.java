/*
 * Produces MD5 digests of strings, byte arrays and files, as raw bytes or as hex text. String
 * input is encoded as UTF-8 and hashed by md5Bytes. bytesToHex turns each byte into two hex digits
 * from one of two lookup tables, and md5Hex can cut the 32-digit result to its middle 16. Failures
 * are printed and become an empty result for strings and bytes, or null for files.
 */
package com.midero.uplus.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class Md5Utils {
	public static int FULL_LENGTH=32;
	public static int SHORT_LENGTH=16;
	private static final String[] HEX_UPPER = { "0", "1", "2", "3", "4", "5",
		"6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	private static final String[] HEX_LOWER = { "0", "1", "2", "3", "4", "5",
		"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	public static String md5(String data) {
		return md5Hex(data,FULL_LENGTH,true);
	}
	
	public static byte[] md5Bytes(String data){
		byte[] digest = null;
		// Null or empty input, or any failure, returns an empty array rather than null.
		if(!TextUtils.isEmpty(data)){
			try{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				digest = md5.digest(data.getBytes("UTF-8"));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(digest ==null){
			digest = new byte[0];
		}
		return digest;
	}
	
	private static byte[] md5Digest(byte[] data){
		byte[] digest=null;
		try{
			MessageDigest md5=MessageDigest.getInstance("MD5");
			digest = md5.digest(data);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(digest ==null){
			digest = new byte[0];
		}
		return digest;
	}
	
	/**
	 * Hashes data first, so the result is the MD5 of the bytes, not their own hex form.
	 */
	public static String toHex(byte[] data,boolean isLowerCase){
		byte[] digest =md5Digest(data);
		return bytesToHex(digest,isLowerCase);
		
	}
	
	/**
	 * @param length 支持 {@link Md5Utils#SHORT_LENGTH} 及 {@link Md5Utils#FULL_LENGTH}
	 * @param isLowerCase 输出是否小写
	 */
	public static String md5Hex(String data,int length,boolean isLowerCase){
		String result ="";
		do{
			if(TextUtils.isEmpty(data)){
				break;
			}
			byte[]binaryData =md5Bytes(data);
			result =bytesToHex(binaryData,isLowerCase);
			// The short form keeps hex digits 8 to 23, i.e. digest bytes 4 to 11. Any length other
			// than SHORT_LENGTH gives all 32 digits.
			if(length ==SHORT_LENGTH){
				result =result.substring(8, 24);
			}
		}while(false);
		return result;
	}
	
	private static String bytesToHex(byte[] digest,boolean isLowerCase) {
		StringBuffer hexData = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hexData.append(byteToHex(digest[i],isLowerCase));
		}
		return hexData.toString();
	}
	
	/**
	 * Negative bytes are shifted into 0–255 first: -1 becomes 255, which gives digits 15 and 15,
	 * i.e. "ff".
	 */
	private static String byteToHex(byte b,boolean isLowerCase) {
		int d = b;
		if (d < 0)
			d = 256 + d;
		int t1 = d / 16;
		int t2 = d % 16;
		if(isLowerCase){
			return HEX_LOWER[t1] + HEX_LOWER[t2];
		}else{
			return HEX_UPPER[t1] + HEX_UPPER[t2];
		}
	}
	
	  /** 
	   * 计算文件的 MD5 
	   * @param file 需要计算 MD5 的文件 
	   * @return 文件的 MD5 字符串，如果文件没有找到会抛出 FileNotFoundException 
	   * @throws FileNotFoundException 
	   */  
	  public static String fileMd5(File file) throws FileNotFoundException {  
	    // Opening the file can throw FileNotFoundException. Failures after that are printed and
	    // return null, and the finally block closes the stream.
	    String value = null;  
	    FileInputStream in = new FileInputStream(file);  
	    try {  
	      // Maps the whole file read-only and feeds it to the digest in one update.
	      MappedByteBuffer byteBuffer = in.getChannel().map(  
	          FileChannel.MapMode.READ_ONLY, 0, file.length());  
	      MessageDigest md5 = MessageDigest.getInstance("MD5");  
	      md5.update(byteBuffer);  
	      byte[] md5Bytes  = md5.digest();  
	      if (md5Bytes != null) {  
	        value = bytesToHex(md5Bytes,true);  
	      }  
	    } catch (Exception e) {  
	      e.printStackTrace();  
	    } finally {  
	      if (in != null) {  
	        try {  
	          in.close();  
	        } catch (IOException e) {  
	        	e.printStackTrace();  
	        }  
	      }  
	    }  
	    return value;  
	  }  
}
