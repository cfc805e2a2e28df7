/*
 * Checks the Sincronizador service without a server. The test loads two referendums straight into
 * DatosReferendumsSingleton, one already past its end. It expects the service to mark only that
 * one lapsed and to post a notification whose intent opens VerReferendumTerminado with it. It then
 * adds a second ended referendum, calls sincronizar by hand, and checks that the notification
 * under the same NOTIF_ID now opens the newer one.
 */
package com.cyviro.referendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SincronizadorTest {

	@Test
	public void marcaTerminadoElReferendumVencidoYAvisa() throws Exception {
		long ahora = System.currentTimeMillis() / 1000;
		// Timestamps are Unix seconds: 60 seconds ago has ended, and one hour ahead has not.
		JSONObject vencido = new JSONObject().put("text", "¿Vencido?").put("timestamp", ahora - 60).put("lapsed", false);
		JSONObject abierto = new JSONObject().put("text", "¿Abierto?").put("timestamp", ahora + 3600).put("lapsed", false);
		// The data is set before the service is created, because the service reads it from the
		// singleton.
		DatosReferendumsSingleton.getInstance().setJson_datos(new JSONArray().put(vencido).put(abierto));

		ShadowNotificationManager notificaciones = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// create alone starts the checking; no start intent is sent.
		ServiceController<Sincronizador> servicio = Robolectric.buildService(Sincronizador.class).create();
		// The check runs on another thread, so the test polls up to 200 times at 25 ms, about 5
		// seconds, for the first notification.
		for(int i = 0; i < 200 && notificaciones.size() == 0; ++i)
			Thread.sleep(25);

		assertEquals(1, notificaciones.size());
		Notification aviso = notificaciones.getNotification(Sincronizador.NOTIF_ID);
		assertEquals("Referendum ¿Vencido?", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
		assertEquals(VerReferendumTerminado.class.getName(), abre.getComponent().getClassName());
		assertTrue(new JSONObject(abre.getStringExtra("referendum")).getBoolean("lapsed"));
		// The service changes the stored objects themselves, so the local vencido now reads lapsed
		// true while abierto stays false.
		assertTrue(vencido.getBoolean("lapsed"));
		assertFalse(abierto.getBoolean("lapsed"));

		// Si vence otro después, la notificación abre ese y no el primero
		JSONObject otro = new JSONObject().put("text", "¿Otro?").put("timestamp", ahora - 30).put("lapsed", false);
		DatosReferendumsSingleton.getInstance().getJson_datos().put(otro);
		// Calling sincronizar directly runs one check now, without waiting for the service's own
		// thread.
		servicio.get().sincronizar();
		servicio.destroy();
		// A notification posted with the same id replaces the earlier one, so the one under
		// NOTIF_ID now points at "¿Otro?".
		abre = shadowOf(notificaciones.getNotification(Sincronizador.NOTIF_ID).contentIntent).getSavedIntent();
		assertEquals("¿Otro?", new JSONObject(abre.getStringExtra("referendum")).getString("text"));
	}
}
