// Stand-in for the FCM Capacitor plugin: Google's push service is not rebuilt here. It registers
// under the plugin's name and offers no methods.
package com.getcapacitor.community.fcm;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FCM")
public class FCMPlugin extends Plugin {
}
