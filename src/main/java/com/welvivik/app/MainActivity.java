/*
 * Starts the bridge activity with AppUpdaterPlugin registered before super.onCreate, which builds
 * registered plug-ins.
 */
package com.welvivik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AppUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
