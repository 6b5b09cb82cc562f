package com.calnozo;

//网络变化、home键：处理同 MyBroadcastReceiver
public class DeviceReceiver extends MyBroadcastReceiver {
}
