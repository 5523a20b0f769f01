package com.tencent.cos.xml;

/**
 * Stand-in for the COS service configuration. The local store has no region, protocol or
 * network timeouts, so the builder takes the values and keeps none.
 */
public class CosXmlServiceConfig {
    private CosXmlServiceConfig() {}

    public static class Builder {
        public Builder setRegion(String region) {
            return this;
        }

        public Builder isHttps(boolean https) {
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            return this;
        }

        public Builder setConnectionTimeout(int connectionTimeout) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig();
        }
    }
}
