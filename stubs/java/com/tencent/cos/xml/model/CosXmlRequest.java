package com.tencent.cos.xml.model;

/** Stand-in for a COS request: the bucket it addresses and, optionally, a region. */
public abstract class CosXmlRequest {
    private final String bucket;
    private String region;

    protected CosXmlRequest(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
