package com.tencent.webnet.json;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Backed by HashMap, so key order in the output follows hash iteration, not insertion order.
 */
public class JSONObject extends HashMap implements JSONAware, JSONStreamAware, Map {

    private static final long serialVersionUID = 1L;

    /**
     * Map转换为Json格式
     * @param map Map
     * @param out Writer
     * @throws IOException
     */
    public static void writeJSONString(Map map, Writer out) throws IOException {
        // A null map writes null; an empty map writes {}.
        if (map != null) {
            boolean first = true;
            Iterator it = map.entrySet().iterator();
            out.write('{');
            while (it.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    out.write(',');
                }
                Map.Entry entry = (Map.Entry) it.next();
                out.write('"');
                // String.valueOf turns a null key into "null" and other keys into their toString,
                // so escape never receives null here.
                out.write(escape(String.valueOf(entry.getKey())));
                out.write('"');
                out.write(':');
                // Null values come out as null.
                JSONValue.writeJSONString(entry.getValue(), out);
            }
            out.write('}');
        } else {
            out.write("null");
        }
    }

    /*
     * (非 Javadoc)
     * <p>标题: writeJSONString</p>
     * <p>描述: 输出Json格式</p>
     * @param out
     * @throws IOException
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        writeJSONString(this, out);
    }
    
    /**
     * <p>标题: toJSONString</p>
     * <p>描述: Map转换为Json字符于串</p>
     * @param map Map 
     * @return Json格式
     */
    public static String toJSONString(Map map) {
        if (map != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            Iterator it = map.entrySet().iterator();
            sb.append('{');
            while (it.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                Map.Entry entry = (Map.Entry) it.next();
                // Appends into the shared buffer; the returned copy is ignored here.
                appendEntry(String.valueOf(entry.getKey()), entry.getValue(), sb);
            }
            sb.append('}');
            return sb.toString();
        } else {
            return "null";
        }
    }

    /*
     * (非 Javadoc)
     * <p>标题: toJSONString</p>
     * <p>描述: Map转换为Json字符于串</p>
     * @return Json格式
     */
    @Override
    public String toJSONString() {
        return toJSONString(this);
    }
    
    /**
     * 转成Json格式数据
     * @param key String
     * @param value Object
     * @param sb StringBuffer
     * @return  Json格式
     */
    private static String appendEntry(String key, Object value, StringBuffer sb) {
        sb.append('"');
        // A null key becomes the quoted string "null", the same as writeJSONString's String.valueOf path.
        if (key == null) {
            sb.append("null");
        } else {
            JSONValue.escape(key, sb);
        }
        sb.append('"').append(':');
        sb.append(JSONValue.toJSONString(value));
        // Returns the whole buffer, not just this entry, so a shared buffer gives back everything
        // appended so far.
        return sb.toString();
    }

    /*
     * (非 Javadoc)
     * <p>标题: toString</p>
     * <p>描述: Map转换为Json字符于串</p>
     * @return Json格式
     */
    @Override
    public String toString() {
        return this.toJSONString();
    }

    /**
     * 转成Json格式数据
     * @param key String
     * @param value Object
     * @return Json格式
     */
    public static String toString(String key, Object value) {
        // A fresh buffer gives just the pair with no braces, e.g. key a and value 1 give "a":1.
        StringBuffer sb = new StringBuffer();
        appendEntry(key, value, sb);
        return sb.toString();
    }

    /**
     * 转义Json字符串中的特殊字符
     * @param key String
     * @return 转义后的字符串
     */
    public static String escape(String key) {
        // Returns null for a null key instead of throwing.
        return JSONValue.escape(key);
    }

}
