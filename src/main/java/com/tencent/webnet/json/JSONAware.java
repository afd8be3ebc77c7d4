package com.tencent.webnet.json;

/**
 * The returned text must already be complete JSON; JSONValue inserts it verbatim without quoting or
 * escaping.
 */
public interface JSONAware {
    public String toJSONString();
}
