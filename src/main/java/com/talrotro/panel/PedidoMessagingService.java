package com.talrotro.panel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * Servicio de FCM que convierte el aviso de nuevo pedido en una
 * NOTIFICACIÓN DE ALTA PRIORIDAD (canal "pedidos") con el sonido
 * personalizado res/raw/alarma y un intent que abre la app.
 *
 * También atiende los data-messages de cancelación (action "cancel")
 * y de impresión de tickets (tipo "imprimir").
 *
 * Extender MessagingService (no FirebaseMessagingService) delega al
 * plugin de Capacitor los mensajes que no se manejan aquí.
 */
public class PedidoMessagingService extends MessagingService {

    private static final String CHANNEL_ID = "pedidos";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> datos = remoteMessage.getData();

        // Cancelación: quita la alarma del pedido con el mismo tag.
        String accion = datos != null ? datos.get("action") : null;
        if ("cancel".equals(accion)) {
            NotificationManagerCompat.from(this).cancel(notifId(datos.get("tag")));
            return;
        }

        // Petición de imprimir un ticket en una impresora térmica de la red local.
        if (datos != null && "imprimir".equals(datos.get("tipo"))) {
            imprimirTicket(datos);
            return;
        }

        // Data-only de pedido → suena la alarma, incluso con la app en
        // PRIMER PLANO: por eso esto va antes del super.
        if (datos != null && "pedido".equals(datos.get("tipo"))) {
            mostrarAlarma(datos);
            return;
        }
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Imprime un ticket en una térmica de red: abre un socket TCP crudo
     * al ip:puerto (9100 por defecto) y manda el texto. En hilo propio
     * para no esperar a la red.
     */
    private void imprimirTicket(Map<String, String> datos) {
        final String ip = datos.get("ip");
        final String texto = datos.get("texto");
        if (ip == null || ip.isEmpty() || texto == null) return;
        int p = 9100;
        try { p = Integer.parseInt(datos.get("puerto")); } catch (Exception ignorado) {}
        final int puerto = p;
        final boolean corte = !"0".equals(datos.get("corte"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, puerto), 5000);
                    OutputStream os = socket.getOutputStream();
                    os.write(new byte[]{0x1B, 0x40});
                    os.write(new byte[]{0x1B, 0x74, 0x10});
                    byte[] cuerpo;
                    try { cuerpo = texto.getBytes("windows-1252"); }
                    catch (Exception codificacion) { cuerpo = texto.getBytes(); }
                    os.write(cuerpo);
                    os.write(new byte[]{0x1B, 0x64, 0x04});
                    if (corte) os.write(new byte[]{0x1D, 0x56, 0x01});
                    os.flush();
                    // breve pausa antes de cerrar el socket
                    try { Thread.sleep(200); } catch (InterruptedException i) { Thread.currentThread().interrupt(); }
                } catch (Exception e) {
                    // sin impresora / sin red: se ignora
                } finally {
                    if (socket != null) {
                        try { socket.close(); } catch (Exception ignorado) {}
                    }
                }
            }
        }).start();
    }

    /** Muestra (o actualiza) una notificación de alarma. */
    private void mostrarAlarma(Map<String, String> datos) {
        crearCanal();
        String titulo = datos.get("titulo");
        String cuerpo = datos.get("cuerpo");
        if (titulo == null || titulo.isEmpty()) titulo = "Nuevo pedido";
        if (cuerpo == null) cuerpo = "";
        int nid = notifId(datos.get("tag")); // mismo id para cancel y update

        Intent abrir = new Intent(this, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, nid, abrir, flags);

        // Alarma que queda "ongoing": no se descarta deslizando; se quita
        // con un data-message action:cancel con el mismo tag.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pi);

        Notification n = b.build();
        // el sonido se repite hasta que se cancela o se abre la notificación
        n.flags |= Notification.FLAG_INSISTENT;
        try {
            NotificationManagerCompat.from(this).notify(nid, n);
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS no concedido (Android 13+)
        }
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Pedidos importantes", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Pedidos y pagos: suena la alarma");
        ch.enableVibration(true);
        // Sonido personalizado: res/raw/alarma
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/alarma");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(uri, attrs);
        nm.createNotificationChannel(ch); // (en O+ el sonido ya NO se cambia a mano después)
    }

    /** ID estable por tag de pedido (para actualizar/cancelar la misma notif). */
    private static int notifId(String tag) {
        if (tag != null && !tag.isEmpty()) return ("pedido:" + tag).hashCode();
        return 71717; // fallback si no hay tag
    }
}
