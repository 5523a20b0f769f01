package com.tencent.cos.xml.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for a COS result: the response headers. */
public class CosXmlResult {
    public Map<String, List<String>> headers = Collections.emptyMap();
}
