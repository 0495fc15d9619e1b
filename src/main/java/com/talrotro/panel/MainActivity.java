/*
 * Runs the app as a Capacitor bridge activity and adds nothing of its own to BridgeActivity.
 */
package com.talrotro.panel;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
