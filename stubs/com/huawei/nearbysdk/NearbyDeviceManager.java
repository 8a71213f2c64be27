// Stand-in for the Nearby SDK (com.huawei.nearbysdk): what the car publishes about itself.
package com.huawei.nearbysdk;

public class NearbyDeviceManager {
    /**
     * Publishes the car's model id, split into its 6-character ids and the rest; both are required.
     */
    public boolean publishModelId(String ids, String modelId) {
        return ids != null && modelId != null;
    }
}
