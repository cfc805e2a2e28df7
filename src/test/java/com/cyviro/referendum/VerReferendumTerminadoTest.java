/*
 * Checks the ended-referendum screen. The test creates a referendum ending two seconds ahead,
 * votes through Utiles.http2object while it is still open, waits until the end has passed, and
 * opens VerReferendumTerminado with the server's JSON. The screen must show the question and the
 * vote count, and load the chart URL from that JSON into its WebView.
 */
package com.cyviro.referendum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerReferendumTerminadoTest extends ConServidor {

	@Test
	public void muestraLaPreguntaLosVotosYLaGrafica() throws Exception {
		// Two seconds leave time to vote before the end, since the server refuses votes on an
		// ended referendum, and keep the later wait short.
		long fin = dentroDe(2);
		int id = servidor.crear(usuario(), "¿Terminado?", asList("Sí", "No"), fin);
		List<NameValuePair> voto = new ArrayList<NameValuePair>();
		voto.add(new BasicNameValuePair("user_hash", usuario()));
		voto.add(new BasicNameValuePair("id_referendum", id + ""));
		// The answer id is read from the server's listing because the server assigns the ids.
		voto.add(new BasicNameValuePair("id_answer", servidor.listar(usuario()).getJSONObject(0)
				.getJSONArray("answers").getJSONObject(0).getInt("id") + ""));
		// "ok" is the server's reply for a vote it has stored.
		assertEquals("ok", Utiles.http2object("http://votaciones.example/Referendum/vote/", voto).getString("result"));
		// Waits in real time until the current Unix second reaches the end, so the next listing
		// reports lapsed true.
		esperar(() -> dentroDe(0) >= fin);

		JSONObject ref = servidor.listar(usuario()).getJSONObject(0);
		assertEquals(true, ref.getBoolean("lapsed"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerReferendumTerminado.class)
				.putExtra("referendum", ref.toString());
		VerReferendumTerminado ver = Robolectric.buildActivity(VerReferendumTerminado.class, intent).setup().get();
		assertEquals("¿Terminado?", ((TextView)ver.findViewById(R.id.textView_verreferendum_terminado)).getText().toString());
		// The label is "Número de votos: " followed by the votes count, 1 after the single vote.
		assertEquals("Número de votos: 1", ((TextView)ver.findViewById(R.id.textView_verreferendum_votos)).getText().toString());
		// The WebView is checked for the URL it was last asked to load, which is the chart field,
		// not for any rendered content.
		assertEquals(ref.getString("chart"), shadowOf((WebView)ver.findViewById(R.id.webView_grafica)).getLastLoadedUrl());
	}
}
