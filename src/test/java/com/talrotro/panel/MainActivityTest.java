/*
 * Checks that launching MainActivity under Robolectric leaves a PushNotifications plugin
 * registered on its Capacitor bridge.
 */
package com.talrotro.panel;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPluginDePush() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(actividad.getBridge().getPlugin("PushNotifications"));
    }
}
