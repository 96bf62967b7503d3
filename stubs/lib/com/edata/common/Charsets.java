// Stand-in for com.edata.common.Charsets (library not served): the UTF8 constant only.
package com.edata.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
