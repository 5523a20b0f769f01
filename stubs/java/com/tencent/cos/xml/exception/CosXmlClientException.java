package com.tencent.cos.xml.exception;

/** Stand-in for the COS client-side error. */
public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message) {
        super(message);
    }
}
