package com.tencent.webnet.json;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class JsonTest {
    @Test
    public void writesMapsListsAndEscapedValuesAsTextAndToAWriter() throws Exception {
        JSONArray list = new JSONArray();
        list.add(Integer.valueOf(1));
        list.add("a\"b/c\n");
        list.add(null);
        list.add(Double.valueOf(Double.NaN));
        JSONObject map = new JSONObject();
        map.put("k", list);
        String expected = "{\"k\":[1,\"a\\\"b\\/c\\n\",null,null]}";
        assertEquals(expected, map.toJSONString());
        StringWriter out = new StringWriter();
        JSONValue.writeJSONString(map, out);
        assertEquals(expected, out.toString());
        assertEquals("\"\\u0001\"", JSONValue.toJSONString("\u0001"));
    }
}
