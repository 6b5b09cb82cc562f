// Stand-in for the OAID library (com.github.gzuliyujiang.oaid), which no registry serves. The OAID
// comes from a vendor's device service; this host has none, so, as on such a device, no OAID is
// supported and a request reports an error.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceID {
    public static boolean supportedOAID(Context context) {
        return false;
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new IllegalStateException("OAID is not supported on this device"));
    }
}
