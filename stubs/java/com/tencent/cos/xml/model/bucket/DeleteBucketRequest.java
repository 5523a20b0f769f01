package com.tencent.cos.xml.model.bucket;

import com.tencent.cos.xml.model.CosXmlRequest;

/** Stand-in for the COS request of that name. */
public class DeleteBucketRequest extends CosXmlRequest {
    public DeleteBucketRequest(String bucket) {
        super(bucket);
    }
}
