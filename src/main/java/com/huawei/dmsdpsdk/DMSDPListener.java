package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Device and service events from the DMSDP service.
 *
 */
public interface DMSDPListener {
    /**
     * @param device device the event is about, null for events of the car itself
     * @param state  event, e.g. 101 connected, 102 disconnected, 103 connect failed, 106/107 advertising
     * @param info   extra information, e.g. CONNECT_TYPE or DISCONNECT_TYPE
     */
    void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info);

    /**
     * @param service service the event is about
     * @param state   event, e.g. 204 started, 207 playing, 202 paused, 205 stopped
     * @param info    extra information
     */
    void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info);
}
