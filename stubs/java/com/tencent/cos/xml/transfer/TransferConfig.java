package com.tencent.cos.xml.transfer;

/** Stand-in for the COS transfer settings; the local store copies whole files and needs none. */
public class TransferConfig {
    private TransferConfig() {}

    public static class Builder {
        private long divisionForUpload;
        private long sliceSizeForUpload;
        private boolean forceSimpleUpload;

        public Builder setDivisionForUpload(long divisionForUpload) {
            this.divisionForUpload = divisionForUpload;
            return this;
        }

        public Builder setSliceSizeForUpload(long sliceSizeForUpload) {
            this.sliceSizeForUpload = sliceSizeForUpload;
            return this;
        }

        public Builder setForceSimpleUpload(boolean forceSimpleUpload) {
            this.forceSimpleUpload = forceSimpleUpload;
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
