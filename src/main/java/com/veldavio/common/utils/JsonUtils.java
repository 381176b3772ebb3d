package com.veldavio.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 与对象互转（Jackson），解析失败时返回 null
 */
public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static <T> T json2obj(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> List<T> json2list(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 简单类型（String、Integer 等）的 JSON 数组
     */
    public static <T> List<T> simpleJson2list(String json, Class<T> clazz) {
        return json2list(json, clazz);
    }

    public static String obj2json(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
