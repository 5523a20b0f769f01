package com.tencent.cos.xml.model.bucket;

import com.tencent.cos.xml.model.CosXmlRequest;

/** Stand-in for the COS request of that name. */
public class HeadBucketRequest extends CosXmlRequest {
    public HeadBucketRequest(String bucket) {
        super(bucket);
    }
}
