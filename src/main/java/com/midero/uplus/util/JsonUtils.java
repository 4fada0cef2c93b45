/*
 * Wraps one shared Jackson ObjectMapper for converting between JSON text and objects. fromJson and
 * toJson pass Jackson's exceptions through. The Safe variants call them, log any failure as a
 * warning and return null instead. getMapper hands out the same mapper, so configuration applied
 * to it changes every method here.
 */
package com.midero.uplus.util;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static ObjectMapper getMapper() {
        return MAPPER;
    }
    public static <T> T fromJson(String jsonData, Class<T> clazz)
            throws IOException, JsonParseException, JsonMappingException {
        return MAPPER.readValue(jsonData, clazz);
    }
    public static <T> T fromJson(String jsonData, TypeReference<T> clazz)
            throws IOException{
        return MAPPER.readValue(jsonData, clazz);
    }
    public static String toJson(Object obj) throws JsonProcessingException {
        return MAPPER.writeValueAsString(obj);
    }
    //返回对象
    public static <T> T fromJsonSafe(String jsonData, Class<T> clazz){
        T obj=null;
        try {
            // The do/while(false) is a breakable block: a null class or null/empty JSON skips
            // parsing and returns null without logging.
            do {

                if(clazz==null||TextUtils.isEmpty(jsonData)){
                    break;
                }
                obj=fromJson(jsonData,clazz);
            }while (false);

        }catch (Exception e){
            e.printStackTrace();
            AppLogger.warn("JsonUtility","stringToObject "+e.getMessage());
        }
        return  obj;
    }

    public static <T> T fromJsonSafe(String jsonData, TypeReference<T> typeReference){
        T t=null;
        try {
            do {

                if( typeReference==null||TextUtils.isEmpty(jsonData)){
                    break;
                }
                t = fromJson(jsonData, typeReference);
            }while (false);

        }catch (Exception e){
            e.printStackTrace();
            AppLogger.warn("JsonUtility","stringToObject "+e.getMessage());
        }
        return  t;
    }

    /**
     * 自定义Json转换
     */
    public static String toJsonSafe(Object obj){
        // Returns null when serialization fails. A null obj is written by Jackson as the text
        // "null".
        String content=null;
        try {
            content=toJson(obj);
        }catch (JsonProcessingException e){
            e.printStackTrace();
            AppLogger.warn("JsonUtility","objectToString "+e.getMessage());
        }
        return  content;
    }

}
