/*
 * Checks the main screen against three referendums on the server. The list must show each
 * question, mark the ended one with "[F] " and cut long questions. Clicking a row must open
 * VerReferendum for an open referendum or VerReferendumTerminado for an ended one, with the
 * referendum passed as JSON text in the "referendum" extra.
 */
package com.cyviro.referendum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferendumActivityTest extends ConServidor {

	@Test
	public void muestraLaListaYAbreCadaReferendumSegunHayaTerminado() throws Exception {
		int abierto = servidor.crear(usuario(), "¿Abierto?", asList("Sí", "No"), dentroDe(3600));
		// An end one hour in the past makes the server report this one as lapsed from the start.
		int terminado = servidor.crear(usuario(), "¿Terminado?", asList("Sí", "No"), dentroDe(-3600));
		// Four repeats of the 19-character phrase plus the two marks make 78 characters, more than
		// the 50 the list shows.
		String largo = "¿" + "Pregunta muy larga ".repeat(4) + "?";
		servidor.crear(usuario(), largo, asList("Sí", "No"), dentroDe(3600));

		ReferendumActivity actividad = Robolectric.buildActivity(ReferendumActivity.class).setup().get();
		ListView lista = (ListView)actividad.findViewById(R.id.listView_referendums);
		ListAdapter adaptador = lista.getAdapter();
		// The list loads in the background, so the test waits for all three rows.
		esperar(() -> adaptador.getCount() == 3);
		assertEquals("¿Abierto?", adaptador.getItem(0));
		assertEquals("[F] ¿Terminado?", adaptador.getItem(1));
		// A long question is cut to its first 50 characters, followed by "...".
		assertEquals(largo.substring(0, 50) + "...", adaptador.getItem(2));

		// Rows follow the server's creation order, so position 0 is the open referendum and
		// position 1 the ended one.
		lista.performItemClick(null, 0, 0);
		comprobarAbre(actividad, VerReferendum.class, abierto);
		lista.performItemClick(null, 1, 1);
		comprobarAbre(actividad, VerReferendumTerminado.class, terminado);
	}

	private static void comprobarAbre(ReferendumActivity actividad, Class<?> pantalla, int id) throws Exception {
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertEquals(pantalla.getName(), intent.getComponent().getClassName());
		// Checking the id in the passed JSON proves the right referendum was opened, not only the
		// right screen.
		assertEquals(id, new JSONObject(intent.getStringExtra("referendum")).getInt("id"));
	}
}
