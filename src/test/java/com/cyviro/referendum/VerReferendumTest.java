/*
 * Checks voting on an open referendum. The first test opens VerReferendum with the server's JSON,
 * checks an answer and votes, then reopens the screen. It expects the earlier answer to be
 * checked, so a second vote goes through without touching it. The second test votes with nothing
 * checked and expects the server's error message as a toast.
 */
package com.cyviro.referendum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerReferendumTest extends ConServidor {

	@Test
	public void votarRegistraElVotoYElVotoAnteriorQuedaMarcado() throws Exception {
		servidor.crear(usuario(), "¿Votamos?", asList("Sí", "No"), dentroDe(3600));
		RadioGroup respuestas = abrir();
		// The button's view id is later compared with myanswer, so the radio buttons must carry
		// the server's answer ids.
		int no = respuestas.getChildAt(1).getId();
		respuestas.check(no);
		votar(respuestas, 1);
		assertEquals("Voto registrado", ShadowToast.getTextOfLatestToast());
		// myanswer is the id of the answer this user voted for, or 0 if none.
		assertEquals(no, referendum().getInt("myanswer"));
		assertEquals(1, referendum().getInt("votes"));

		// Al volver, su respuesta está marcada y se puede votar otra vez sin tocarla
		respuestas = abrir();
		assertEquals(no, respuestas.getCheckedRadioButtonId());
		// A second toast is expected. votes stays 1 because a new vote from the same user replaces
		// the old one.
		votar(respuestas, 2);
		assertEquals("Voto registrado", ShadowToast.getTextOfLatestToast());
		assertEquals(no, referendum().getInt("myanswer"));
		assertEquals(1, referendum().getInt("votes"));
	}

	@Test
	public void votarSinElegirMuestraElMotivoDelServidor() throws Exception {
		servidor.crear(usuario(), "¿Votamos?", asList("Sí", "No"), dentroDe(3600));
		// With nothing checked, the app still sends the request, and the toast shows the server's
		// refusal message.
		votar(abrir(), 1);
		assertEquals("Elija una de las respuestas del referendum", ShadowToast.getTextOfLatestToast());
		// The refused vote is not counted.
		assertEquals(0, referendum().getInt("votes"));
	}

	private JSONObject referendum() throws Exception {
		return servidor.listar(usuario()).getJSONObject(0);
	}

	/**
	 * Rebuilds the screen from a fresh listing each time, so a reopened screen sees the vote
	 * already stored.
	 */
	private RadioGroup abrir() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerReferendum.class)
				.putExtra("referendum", referendum().toString());
		VerReferendum ver = Robolectric.buildActivity(VerReferendum.class, intent).setup().get();
		return (RadioGroup)ver.findViewById(R.id.radioGroupRespuestas);
	}

	/**
	 * Waiting for an exact toast total works because Robolectric clears shown toasts between
	 * tests.
	 */
	private static void votar(RadioGroup respuestas, int toasts) throws Exception {
		// The vote button is reached through the group's root view, since it sits in the same view
		// tree.
		respuestas.getRootView().findViewById(R.id.button_verreferendum_votar).performClick();
		esperar(() -> ShadowToast.shownToastCount() == toasts);
	}
}
