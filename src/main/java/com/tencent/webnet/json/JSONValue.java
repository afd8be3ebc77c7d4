package com.tencent.webnet.json;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class JSONValue {
    /**
     * 按照Json格式输出value
     * @param value Object
     * @param out Writer
     * @throws IOException
     */
    public static void writeJSONString(Object value, Writer out) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof String) {
            out.write('"');
            out.write(escape((String) value));
            out.write('"');
        } else if (value instanceof Double) {
            if (((Double) value).isInfinite() || ((Double) value).isNaN()){
                out.write("null");
            } else {
                out.write(value.toString());
            }
        } else if (value instanceof Float) {
            if (((Float) value).isInfinite() || ((Float) value).isNaN()){
                out.write("null");
            } else {
                out.write(value.toString());
            }
        } else if (value instanceof Number) {
            out.write(value.toString());
        } else if (value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof JSONStreamAware) {
            ((JSONStreamAware) value).writeJSONString(out);
        } else if (value instanceof JSONAware) {
            out.write(((JSONAware) value).toJSONString());
        } else if (value instanceof Map) {
            JSONObject.writeJSONString((Map) value, out);
        } else if (value instanceof List) {
            JSONArray.writeJSONString((List) value, out);
        } else {
            out.write(value.toString());
        }
    }

    /**
     * 将Json值转换成格式
     * @param value Object 
     * @return 转换后的Json格式的值
     */
    public static String toJSONString(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return "\"" + escape((String) value) + "\"";
        } else if (value instanceof Double) {
            if (((Double) value).isInfinite() || ((Double) value).isNaN()){
                return "null";
            } else {
                return value.toString();
            }
        } else if (value instanceof Float) {
            if (((Float) value).isInfinite() || ((Float) value).isNaN()){
                return "null";
            } else {
                return value.toString();
            }
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof JSONAware) {
            return ((JSONAware) value).toJSONString();
        } else if (value instanceof Map) {
            return JSONObject.toJSONString((Map) value);
        } else if (value instanceof List) {
            return JSONArray.toJSONString((List) value);
        } else {
            return value.toString();
        }
    }
    
    /**
     * 转义Json字符串中的特殊字符
     * @param key String
     * @return 转义后的字符串
     */
    public static String escape(String key) {
        String retValue = null;

        if (key == null) retValue = null;
        else {
            StringBuffer sb = new StringBuffer();
            escape(key, sb);
            retValue = sb.toString();
        }
        return retValue;
    }


    /**
     * 将key按照Json规范转义后拷贝到sb中
     * @param key String
     * @param sb StringBuffer
     */
    static void escape(String key, StringBuffer sb) {
        int i;
        for (i = 0; i < key.length(); i++) {
            char c;
            c = key.charAt(i);
            switch (c) {
            case '\"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '/':
                sb.append("\\/");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if ((c >= '\u0000' && c <= '\u001F') 
                    || (c >= '\u007F' && c <= '\u009F') 
                    || (c >= '\u2000' && c <= '\u20FF')) {
                    String s = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int k = 0; k < 4 - s.length(); k++) {
                        sb.append('0');
                    }
                    sb.append(s.toUpperCase());
                } else {
                    sb.append(c);
                }
            }
        }
    }
}
