/*
 * Plain mutable record of one phone: its name, id, a MAC string, a connected flag and an int
 * picture value, all set in the constructor and changeable through setters. Identity rests on
 * phoneId alone, so two beans compare equal whatever their other fields hold.
 */
package cn.mellator.hicar.bean;

import android.text.TextUtils;

public class DeviceBean {
    private String phoneName;
    private String phoneId;
    private String phoneBrMac;
    private boolean connect;
    private int pic;

    public DeviceBean(String phoneName, String phoneId, String phoneBrMac, boolean connect, int pic) {
        this.phoneName = phoneName;
        this.phoneId = phoneId;
        this.phoneBrMac = phoneBrMac;
        this.connect = connect;
        this.pic = pic;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneBrMac() {
        return phoneBrMac;
    }

    public void setPhoneBrMac(String phoneBrMac) {
        this.phoneBrMac = phoneBrMac;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public int getPic() {
        return pic;
    }

    public void setPic(int pic) {
        this.pic = pic;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    @Override
    public String toString() {
        return "DeviceBean{" +
                "phoneName='" + phoneName + '\'' +
                ", phoneId='" + phoneId + '\'' +
                ", phoneBrMac='" + phoneBrMac + '\'' +
                ", connect=" + connect +
                ", pic=" + pic +
                '}';
    }

    /**
     * Equal only to another DeviceBean with the same phoneId. TextUtils.equals treats two null ids
     * as equal, so beans built with a null id all match each other. A bean named A with id 7
     * equals one named B with id 7.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DeviceBean) {
            DeviceBean otherDevice = (DeviceBean) o;
            if (TextUtils.equals(otherDevice.phoneId, phoneId)) {
                return true;
            }
        }
        return false;
    }
}
