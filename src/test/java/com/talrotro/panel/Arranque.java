/*
 * Builds MainActivity and PedidoMessagingService under Robolectric, turns the mensajes property
 * into data bundles and hands each one to onMessageReceived. After each message it prints every
 * notification still showing, then waits for the threads the messages started.
 */
package com.talrotro.panel;

import android.app.NotificationManager;
import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Arranque de la app con Robolectric como anfitrión: abre MainActivity y entrega a
 * PedidoMessagingService, como haría Firebase, los mensajes de -Dmensajes
 * ("clave=valor;clave=valor|otro mensaje"). Lo lanza el README, no mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        PedidoMessagingService servicio = Robolectric.setupService(PedidoMessagingService.class);
        NotificationManager nm = servicio.getSystemService(NotificationManager.class);
        // Records the threads that already exist, so the final wait joins only threads started
        // while the messages were handled.
        Set<Thread> previos = Thread.getAllStackTraces().keySet();

        for (String mensaje : System.getProperty("mensajes", "").split("\\|")) {
            if (mensaje.isEmpty()) continue;
            Bundle datos = new Bundle();
            for (String par : mensaje.split(";")) {
                // The limit of 2 keeps any later '=' in the value, so "texto=a=b" stores "a=b". A
                // pair with no '=', such as "tipo", stores an empty string.
                String[] cv = par.split("=", 2);
                datos.putString(cv[0], cv.length > 1 ? cv[1] : "");
            }
            servicio.onMessageReceived(new RemoteMessage(datos));
            System.out.println("mensaje: " + mensaje);
            // Lists every active notification, not just the new one, so earlier notifications that
            // were not cancelled print again after each message.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                System.out.println("  notificación " + sbn.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // deja terminar los hilos de impresión de tickets
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            // Waits at most 6000 ms for each new thread and then moves on without failing if the
            // thread is still running.
            if (!previos.contains(hilo)) hilo.join(6000);
        }
    }
}
