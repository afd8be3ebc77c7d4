package com.tencent.webnet.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JSON array backed by ArrayList, so list methods still work and toString yields JSON text rather
 * than the ArrayList format.
 */
public class JSONArray extends ArrayList implements JSONAware, JSONStreamAware, List {
    private static final long serialVersionUID = 1L;

    /**
     * List转成Json格式数据
     * @param list List
     * @param out Writer
     */
    public static void writeJSONString(List list, Writer out) throws IOException {
        // A null list writes the literal null instead of throwing; an empty list writes [].
        if (list != null) {
            boolean first = true;
            Iterator it = list.iterator();
            out.write('[');
            while (it.hasNext()) {
                // The first flag puts commas only between elements, so there is never a leading or
                // trailing comma.
                if (first) {
                    first = false;
                } else {
                    out.write(',');
                }
                Object value = it.next();
                if (value == null) out.write("null");
                else JSONValue.writeJSONString(value, out);
            }
            out.write(']');
        } else {
            out.write("null");
        }
    }

    /* (非 Javadoc)
     * <p>标题: writeJSONString</p>
     * <p>描述: JsonArray转换为Json格式数据</p>
     * @param out
     * @throws IOException
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Streams through the Writer, so nested JSONStreamAware values are written straight to out
        // without building a string.
        writeJSONString(this, out);
    }
    
    /**
     * <p>标题: toJSONString</p>
     * <p>描述: List转换Json字符于串</p>
     * @param list List
     * @return Json格式数据
     */
    public static String toJSONString(List list) {
        // Builds in memory the text that writeJSONString would stream; a null list returns the string
        // "null".
        if (list != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            Iterator it = list.iterator();
            sb.append('[');
            while (it.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                Object value = it.next();
                if (value == null) sb.append("null");
                else sb.append(JSONValue.toJSONString(value));
            }
            sb.append(']');
            return sb.toString();
        } else {
            return "null";
        }
    }

    /*
     * (非 Javadoc)
     * <p>标题: toJSONString</p>
     * <p>描述: List转换Json字符于串</p>
     * @return String
     */
    @Override
    public String toJSONString() {
        return JSONArray.toJSONString(this);
    }

    /*
     * (非 Javadoc)
     * <p>标题: toString</p>
     * <p>描述: List转换Json字符于串</p>
     * @return String
     */
    @Override
    public String toString() {
        // Overridden so printing or concatenating the array gives JSON text.
        return this.toJSONString();
    }

}
