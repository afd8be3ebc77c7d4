package com.tencent.webnet.json;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class JsonTest {
    @Test
    public void writesMapsListsAndEscapedValuesAsTextAndToAWriter() throws Exception {
        JsonArray list = new JsonArray();
        list.add(Integer.valueOf(1));
        list.add("a\"b/c\n");
        list.add(null);
        list.add(Double.valueOf(Double.NaN));
        JsonObject map = new JsonObject();
        map.put("k", list);
        String expected = "{\"k\":[1,\"a\\\"b\\/c\\n\",null,null]}";
        assertEquals(expected, map.toJsonString());
        StringWriter out = new StringWriter();
        JsonUtil.writeValue(map, out);
        assertEquals(expected, out.toString());
        assertEquals("\"\\u0001\"", JsonUtil.valueToJson("\u0001"));
    }
}
