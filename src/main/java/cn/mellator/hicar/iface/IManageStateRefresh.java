/*
 * One no-argument callback; implementers decide what a refresh involves.
 */
package cn.mellator.hicar.iface;

/**
 * 设备管理，设备状态刷新接口
 */
public interface IManageStateRefresh {
    void onRefresh();
}
