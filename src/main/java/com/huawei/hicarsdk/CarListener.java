package com.huawei.hicarsdk;

/**
 * 车机设备、服务、数据监听器
 *
 */
public interface CarListener {
    /**
     * 设备状态改变
     *
     * @param deviceId 设备id
     * @param event    事件，如101连接、102断开、103连接失败
     * @param extra    附加码，如断开类型
     */
    void onDeviceChange(String deviceId, int event, int extra);

    /**
     * 设备服务状态改变
     *
     * @param serviceId 服务id
     * @param event     事件，如204开始投屏、207投屏中、202暂停、205停止
     */
    void onDeviceServiceChange(String serviceId, int event);

    /**
     * 接收手机数据
     *
     * @param deviceId 设备id
     * @param dataType 数据类型
     * @param data     数据
     */
    void onDataReceive(String deviceId, int dataType, byte[] data);

    /**
     * 显示PIN码
     *
     * @param code PIN码
     */
    void onPinCode(String code);

    long getSecureFileSize(String path);

    byte[] readSecureFile(String path);

    boolean writeSecureFile(String path, byte[] fileData);

    boolean removeSecureFile(String path);
}
