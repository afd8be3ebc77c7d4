package com.tencent.webnet.json;

import java.io.IOException;
import java.io.Writer;

public interface JsonWritable {
	void writeJson(Writer out) throws IOException;
}
