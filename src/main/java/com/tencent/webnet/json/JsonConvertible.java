package com.tencent.webnet.json;

/**
 * The returned text must already be complete JSON; JsonUtil inserts it verbatim without quoting or
 * escaping.
 */
public interface JsonConvertible {
    public String toJsonString();
}
