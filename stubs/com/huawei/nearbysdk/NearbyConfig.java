// Stand-in for the Nearby SDK (com.huawei.nearbysdk): business types of a channel.
package com.huawei.nearbysdk;

public class NearbyConfig {
    public enum BusinessTypeEnum {
        InstantMessage, Data
    }
}
