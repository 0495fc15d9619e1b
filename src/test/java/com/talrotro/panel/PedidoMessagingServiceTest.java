/*
 * Tests how PedidoMessagingService reacts to each kind of data message. "pedido" posts a
 * notification and "cancel" removes one by tag. "imprimir" sends a ticket over TCP to a local
 * ServerSocket standing in for the printer. Any other type reaches the Capacitor push plugin. Each
 * test gets a freshly set-up service and reads its posted notifications through the Robolectric
 * shadow of the NotificationManager.
 */
package com.talrotro.panel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PedidoMessagingServiceTest {

    private PedidoMessagingService servicio;
    private NotificationManager nm;
    private ShadowNotificationManager notificaciones;

    @Before
    public void preparar() {
        servicio = Robolectric.setupService(PedidoMessagingService.class);
        nm = servicio.getSystemService(NotificationManager.class);
        notificaciones = shadowOf(nm);
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws on pares[i + 1]. Null
     * values are stored as given, which lets imprimir pass a null corte. The message is returned
     * so a test can check it was forwarded as the same object.
     */
    private RemoteMessage recibir(String... pares) {
        Bundle datos = new Bundle();
        for (int i = 0; i < pares.length; i += 2) datos.putString(pares[i], pares[i + 1]);
        RemoteMessage mensaje = new RemoteMessage(datos);
        servicio.onMessageReceived(mensaje);
        return mensaje;
    }

    /**
     * Builds the notification id the tests look up: the hashCode of "pedido:" followed by the tag,
     * so "A1" is looked up as "pedido:A1".hashCode().
     */
    private static int id(String tag) {
        return ("pedido:" + tag).hashCode();
    }

    private static String titulo(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void pedidoSuenaLaAlarma() {
        recibir("tipo", "pedido", "titulo", "Mesa 4", "cuerpo", "2 cafés", "tag", "A1");

        assertEquals(1, notificaciones.size());
        Notification n = notificaciones.getNotification(id("A1"));
        assertEquals("Mesa 4", titulo(n));
        assertEquals("2 cafés", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("pedidos", n.getChannelId());
        // The ongoing and insistent flags must both be set, so the alert keeps sounding and cannot
        // be swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("ic_launcher", servicio.getResources().getResourceEntryName(R.mipmap.ic_launcher));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationChannel canal = nm.getNotificationChannel("pedidos");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        // The channel sound must point at the raw resource alarma inside this app's own package.
        assertEquals("android.resource://com.talrotro.panel/raw/alarma", canal.getSound().toString());
    }

    @Test
    public void cancelQuitaSoloEsePedido() {
        recibir("tipo", "pedido", "tag", "A1");
        recibir("tipo", "pedido", "tag", "B2");
        // A cancel carrying tag A1 must remove only the A1 notification and leave B2 posted.
        recibir("action", "cancel", "tag", "A1");

        assertNull(notificaciones.getNotification(id("A1")));
        assertNotNull(notificaciones.getNotification(id("B2")));
    }

    @Test
    public void pedidoYCancelSinTituloNiTag() {
        // With no titulo and no tag, the notification must fall back to the title "Nuevo pedido".
        // The cancel that follows, also with no tag, must remove that same notification.
        recibir("tipo", "pedido");
        assertEquals("Nuevo pedido", titulo(notificaciones.getAllNotifications().get(0)));

        recibir("action", "cancel");
        assertEquals(0, notificaciones.size());
    }

    @Test
    public void imprimirMandaElTicketEnEscPos() throws Exception {
        byte[] inicio = {0x1B, 0x40, 0x1B, 0x74, 0x10, 'A', (byte) 0xF1, 'o', ' ', '5', (byte) 0x80};
        byte[] avance = {0x1B, 0x64, 0x04};
        byte[] corte = {0x1D, 0x56, 0x01};
        try (ServerSocket impresora = escucha()) {
            // A null corte must send the opening bytes, the feed and the cut. A corte of "0" must
            // drop the cut bytes and keep the rest.
            assertArrayEquals(unir(inicio, avance, corte), imprimir(impresora, "Año 5€", null));
            assertArrayEquals(unir(inicio, avance), imprimir(impresora, "Año 5€", "0"));
        }
    }

    @Test
    public void imprimirSinIpOSinTextoNoConecta() throws Exception {
        try (ServerSocket impresora = escucha()) {
            // A short timeout is enough here because the test passes only when no connection
            // arrives and accept times out.
            impresora.setSoTimeout(1000);
            String puerto = String.valueOf(impresora.getLocalPort());
            // This message has no ip and the next has no texto, so neither may open a connection
            // to the port.
            recibir("tipo", "imprimir", "puerto", puerto, "texto", "hola");
            recibir("tipo", "imprimir", "ip", "127.0.0.1", "puerto", puerto);
            try (Socket s = impresora.accept()) {
                fail("conectó sin ip o sin texto");
            } catch (SocketTimeoutException esperado) {
            }
        }
    }

    @Test
    public void otroMensajeLlegaAlPluginDeCapacitor() {
        // Clearing staticBridge makes the plugin act as if the app were closed. The message must
        // still end up in lastMessage, and no notification may be posted.
        PushNotificationsPlugin.staticBridge = null; // la app está cerrada
        RemoteMessage mensaje = recibir("tipo", "otro");

        assertSame(mensaje, PushNotificationsPlugin.lastMessage);
        assertEquals(0, notificaciones.size());
    }

    private static ServerSocket escucha() throws Exception {
        // Port 0 picks any free port, and binding to loopback keeps the fake printer local.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private byte[] imprimir(ServerSocket impresora, String texto, String corte) throws Exception {
        // Sets a limit on the wait in case the service never connects.
        impresora.setSoTimeout(5000);
        recibir("tipo", "imprimir", "ip", "127.0.0.1", "texto", texto,
                "puerto", String.valueOf(impresora.getLocalPort()), "corte", corte);
        // transferTo reads until end of stream, so this returns only once the service closes its
        // side of the socket.
        try (Socket s = impresora.accept(); InputStream in = s.getInputStream()) {
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            in.transferTo(leido);
            return leido.toByteArray();
        }
    }

    private static byte[] unir(byte[]... partes) {
        ByteArrayOutputStream todo = new ByteArrayOutputStream();
        for (byte[] parte : partes) todo.writeBytes(parte);
        return todo.toByteArray();
    }
}
