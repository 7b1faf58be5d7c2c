/*
 * Integer codes for whether a device is absent, present or in an unknown state.
 */
package com.dranorix.skf.constant;

public final class DevState{
    public final static int DEV_ABSENT_STATE   = 0;    //设备不存在；
    public final static int DEV_PRESENT_STATE  = 1;    //设备存在；
    public final static int DEV_UNKNOW_STATE   = 2;    //设备状态未知；
}
