/*
 * Base for the tests that use the referendum server. Before each test it fixes the Android id in
 * Settings.Secure and starts a ServidorReferendum on port 80, and after each test it stops it, so
 * every test begins with an empty server. usuario gives the MD5 of that id, the user_hash the
 * server lists by. esperar polls until work on app threads is done.
 */
package com.cyviro.referendum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorReferendum;

/** Arranca el sustituto del servidor de referendums (stubs/) y fija la id de android del usuario */
public abstract class ConServidor {
	private static final String ANDROID_ID = "9774d56d682e549c";
	protected ServidorReferendum servidor;

	@Before
	public void arrancarServidor() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		servidor = new ServidorReferendum(80);
	}

	@After
	public void pararServidor() {
		servidor.parar();
	}

	protected static String usuario() {
		return Utiles.md5(ANDROID_ID);
	}

	protected static long dentroDe(long segundos) {
		// Seconds, not milliseconds, as the server's timestamp field uses. A negative argument
		// gives a time in the past.
		return System.currentTimeMillis() / 1000 + segundos;
	}

	/** Espera, con límite, a que los hilos de la app cumplan la condición, dejando correr el hilo principal */
	protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
		// 400 tries of 25 ms cap the wait at about 10 seconds. Idling the main looper runs
		// callbacks that app threads post there, such as toasts and adapter updates.
		for(int i = 0; i < 400 && !condicion.getAsBoolean(); ++i) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition is still false after the limit.
		assertTrue(condicion.getAsBoolean());
	}
}
