/*
 * Callbacks reporting received typed data, projection failure, a PIN code, device and service
 * state changes, and local voice wake-up.
 */
package cn.mellator.hicar.iface;

public interface HiCarDemoServiceListener {
    void onDataReceive(String phoneId,int type, byte[] value);
    void onStartProjectFail();
    void onPinCode(String pinCode);

    //设备连接状态回调
    void onDeviceChange(String phoneId,int action,int flag);
    //硬件服务状态回调
    void onDeviceServiceChange(String phoneId,int action);

    void onLocalVoiceWakeUp();


}
