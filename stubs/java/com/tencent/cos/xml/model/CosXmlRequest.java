package com.tencent.cos.xml.model;

/** Stand-in for a COS request: the bucket it addresses. The local store has no regions. */
public abstract class CosXmlRequest {
    private final String bucket;

    protected CosXmlRequest(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public void setRegion(String region) {
    }
}
