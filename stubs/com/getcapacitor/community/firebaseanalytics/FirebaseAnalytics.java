// Stand-in for the FirebaseAnalytics Capacitor plugin: Google's analytics service is not rebuilt
// here. It registers under the plugin's name and offers no methods.
package com.getcapacitor.community.firebaseanalytics;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FirebaseAnalytics")
public class FirebaseAnalytics extends Plugin {
}
