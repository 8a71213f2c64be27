package com.huawei.dmsdpsdk.camera;

/**
 * Camera settings a car defines for itself; sent to the device service as JSON (property 2015).
 *
 */
public class CameraCustomDefine {
}
