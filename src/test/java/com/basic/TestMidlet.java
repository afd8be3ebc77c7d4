package com.basic;

import java.io.InputStream;

/** The game's Activity with test data served beside its assets: /x is read from testassets/x first. */
public class TestMidlet extends BeginMidlet {
    @Override
    public InputStream openResource(String path) {
        InputStream test = TestMidlet.class.getResourceAsStream("/testassets" + path);
        return test != null ? test : super.openResource(path);
    }
}
