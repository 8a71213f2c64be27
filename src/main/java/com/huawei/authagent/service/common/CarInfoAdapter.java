package com.huawei.authagent.service.common;

import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONObject;

/**
 * car information adapter
 *
 */
public class CarInfoAdapter {

    private static final String TAG = "CarInfoAdapter ";

    private static CarInfoAdapter sInstance;

    private CarInfo mCarInfo;

    /**
     * Only stored and read back, with no synchronization.
     */
    private boolean mIsShowRunning;

    /**
     * get CarInfoAdapter
     *
     * @return CarInfoAdapter
     */
    public static synchronized CarInfoAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new CarInfoAdapter();
        }
        return sInstance;
    }

    /**
     * get car information
     *
     * @return CarInfo
     */
    public CarInfo getCarInfo() {
        if (mCarInfo == null) {
            // Created lazily and empty, so getCarInfo never returns null.
            mCarInfo = new CarInfo();
        }
        return mCarInfo;
    }

    /**
     * set car information
     *
     * @param carInfo carInfo
     */
    public void setCarInfo(CarInfo carInfo) {
        // Null is accepted. The next getCarInfo call then replaces it with a new, empty CarInfo.
        mCarInfo = carInfo;
    }

    /**
     * whether is show running
     *
     * @return boolean
     */
    public boolean isShowRunning() {
        LogUtils.i(TAG, "is show running status:" + mIsShowRunning);
        return mIsShowRunning;
    }

    public void setIsShowRunning(boolean status) {
        mIsShowRunning = status;
    }

    /**
     * transform car information to string type
     *
     * @return String
     */
    public String transCarInfoToStr() {
        // Goes through getCarInfo, so an unset CarInfo produces the details of a new, empty one
        // instead of throwing NullPointerException.
        JSONObject carDetailObj = new JSONObject(getCarInfo().getCarDetail());
        return carDetailObj.toString();
    }
}
