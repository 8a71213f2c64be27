// Stand-in for the Nearby SDK (com.huawei.nearbysdk): a peer device as Nearby describes it.
package com.huawei.nearbysdk;

public class NearbyDevice {
    private String mSummary;
    private String mBluetoothMac;
    private String mHuaweiIdName;
    private int mBusinessId;

    public String getSummary() {
        return mSummary;
    }

    public String getBluetoothMac() {
        return mBluetoothMac;
    }

    public String getHuaweiIdName() {
        return mHuaweiIdName;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    public static class Builder {
        private final NearbyDevice mDevice = new NearbyDevice();

        public Builder withSummary(String summary) {
            mDevice.mSummary = summary;
            return this;
        }

        public Builder withBrMac(String mac) {
            mDevice.mBluetoothMac = mac;
            return this;
        }

        public Builder withHuaWeiIdName(String name) {
            mDevice.mHuaweiIdName = name;
            return this;
        }

        public Builder withBusinessId(int businessId) {
            mDevice.mBusinessId = businessId;
            return this;
        }

        // The type travels with the channel request; availability and account only matter to discovery.
        public Builder withBusinessType(NearbyConfig.BusinessTypeEnum businessType) {
            return this;
        }

        public Builder withIsAvailability(boolean isAvailability) {
            return this;
        }

        public Builder withIsSameHwAccount(boolean isSameHwAccount) {
            return this;
        }

        /**
         * Returns the builder's single device, so any later with-call on the same builder also
         * changes a device already built.
         */
        public NearbyDevice build() {
            return mDevice;
        }
    }
}
