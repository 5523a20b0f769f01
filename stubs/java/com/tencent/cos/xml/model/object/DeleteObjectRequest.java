package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

/** Stand-in for the COS request that deletes one object. */
public class DeleteObjectRequest extends CosXmlRequest {
    private final String cosPath;

    public DeleteObjectRequest(String bucket, String cosPath) {
        super(bucket);
        this.cosPath = cosPath;
    }

    public String getCosPath() {
        return cosPath;
    }
}
