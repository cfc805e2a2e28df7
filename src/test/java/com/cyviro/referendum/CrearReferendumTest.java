/*
 * Drives the create-referendum screen end to end. The test opens CrearReferendum from the main
 * list, fills in the question and answers, returns a date as the Date screen would, submits, and
 * checks what the server stored and that the main list reloads. The second test checks that the
 * form is refused locally, with no progress dialog and nothing stored, when the date is missing or
 * fewer than two answers remain. anadir and elegirFecha press the same buttons a user would.
 */
package com.cyviro.referendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrearReferendumTest extends ConServidor {

	@Test
	public void crearEnviaElReferendumYLaListaSeRecarga() throws Exception {
		ReferendumActivity principal = Robolectric.buildActivity(ReferendumActivity.class).setup().get();
		principal.findViewById(R.id.crear_referendum_button).performClick();
		// The screen is started for a result, so Robolectric does not launch it; the test takes
		// the intent and builds CrearReferendum from it.
		IntentForResult nueva = shadowOf(principal).getNextStartedActivityForResult();
		CrearReferendum crear = Robolectric.buildActivity(CrearReferendum.class, nueva.intent).setup().get();

		((EditText)crear.findViewById(R.id.editTextNuevoReferendum)).setText("¿Café o té?");
		anadir(crear, "Sí");
		anadir(crear, "No");
		elegirFecha(crear);
		crear.findViewById(R.id.button_crear).performClick();
		// The screen finishes only after the request has completed off the main thread, so the
		// toast is checked once it is finishing.
		esperar(crear::isFinishing);
		assertEquals("Referendum creado", ShadowToast.getTextOfLatestToast());

		// The server lists only referendums whose creator is this user_hash, so index 0 is the one
		// just sent.
		JSONObject ref = servidor.listar(usuario()).getJSONObject(0);
		assertEquals("¿Café o té?", ref.getString("text"));
		JSONArray respuestas = ref.getJSONArray("answers");
		assertEquals("Sí", respuestas.getJSONObject(0).getString("text"));
		assertEquals("No", respuestas.getJSONObject(1).getString("text"));
		// elegirFecha returns month 11, which is December. The expected end is 24 Dec 2030 20:05
		// in the default zone, as Unix seconds.
		assertEquals(LocalDateTime.of(2030, 12, 24, 20, 5).atZone(ZoneId.systemDefault()).toEpochSecond(), ref.getLong("timestamp"));

		// The test expects that returning to the main screen, even with RESULT_CANCELED, makes it
		// fetch the list again. The list is polled because the fetch runs in the background.
		shadowOf(principal).receiveResult(nueva.intent, Activity.RESULT_CANCELED, null);
		ListView lista = (ListView)principal.findViewById(R.id.listView_referendums);
		esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals("¿Café o té?", lista.getAdapter().getItem(0));
	}

	@Test
	public void sinDosRespuestasOSinFechaNoSeEnviaNada() throws Exception {
		CrearReferendum crear = Robolectric.buildActivity(CrearReferendum.class).setup().get();
		ListView lista = (ListView)crear.findViewById(R.id.listViewPreguntasReferendum);
		((EditText)crear.findViewById(R.id.editTextNuevoReferendum)).setText("¿Algo?");
		anadir(crear, "Sí");
		// An empty answer must not be added, so three presses leave two rows.
		anadir(crear, "");
		anadir(crear, "No");
		assertEquals(2, lista.getAdapter().getCount());

		crear.findViewById(R.id.button_crear).performClick();
		// The date is still missing, so the form is refused before anything is sent.
		assertEquals("No ha rellenado los campos correctamente", ShadowToast.getTextOfLatestToast());

		// Con fecha, pero se borra una respuesta y quedan menos de dos
		elegirFecha(crear);
		// Clicking a row asks for confirmation. The positive button removes the row, and idling
		// the looper applies the adapter update.
		lista.performItemClick(null, 0, 0);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("No", lista.getAdapter().getItem(0));

		crear.findViewById(R.id.button_crear).performClick();
		// A count of two shows that the second refusal raised a new toast, rather than leaving the
		// first as the latest.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("No ha rellenado los campos correctamente", ShadowToast.getTextOfLatestToast());
		// No progress dialog means no request was started.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(0, servidor.listar(usuario()).length());
	}

	/**
	 * Types the answer and presses add; the screen decides whether to keep it.
	 */
	private static void anadir(CrearReferendum crear, String respuesta) {
		((EditText)crear.findViewById(R.id.editText_nuevapregunta)).setText(respuesta);
		crear.findViewById(R.id.button_anadir_pregunta).performClick();
	}

	/** Devuelve la fecha como la devuelve Date: el mes contado desde 0 */
	private static void elegirFecha(CrearReferendum crear) {
		Button boton = (Button)crear.findViewById(R.id.button_seleccionarfechahora);
		boton.performClick();
		// The button starts the Date screen for a result. The test answers directly with result
		// code 1, the code Date sets on accept (see DateTest).
		IntentForResult fecha = shadowOf(crear).getNextStartedActivityForResult();
		assertEquals(Date.class.getName(), fecha.intent.getComponent().getClassName());
		shadowOf(crear).receiveResult(fecha.intent, 1, new Intent().putExtra("dia", 24).putExtra("mes", 11)
				.putExtra("ano", 2030).putExtra("hora", 20).putExtra("minuto", 5));
		// The button shows the month plus one and the minute unpadded, so 5 appears as "5", not
		// "05".
		assertEquals("24/12/2030 - 20:5", boton.getText().toString());
	}
}
