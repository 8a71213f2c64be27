package com.huawei.managementsdk.datachannel;

import com.huawei.dmsdpsdk.DataListener;

/**
 * Produces the listener for data the phone sends on the data channel
 *
 */
public interface IDataListenerManager {
    /**
     * Produces a data listener
     *
     * @return data listener
     */
    DataListener produceDataListener();
}
