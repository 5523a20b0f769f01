package com.tencent.cos.xml.transfer;

/** Stand-in for the COS transfer settings; the local store copies whole files and keeps none. */
public class TransferConfig {
    private TransferConfig() {}

    public static class Builder {
        public Builder setDivisionForUpload(long divisionForUpload) {
            return this;
        }

        public Builder setSliceSizeForUpload(long sliceSizeForUpload) {
            return this;
        }

        public Builder setForceSimpleUpload(boolean forceSimpleUpload) {
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
