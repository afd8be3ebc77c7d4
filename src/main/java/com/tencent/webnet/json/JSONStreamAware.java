package com.tencent.webnet.json;

import java.io.IOException;
import java.io.Writer;

public interface JSONStreamAware {
	void writeJSONString(Writer out) throws IOException;
}
