/*
 * Tests for Utiles. md5 must give 32 lowercase hex digits. A body that is not JSON, JSON of the
 * wrong kind and a failed connection must all come back as empty JSON rather than as exceptions.
 */
package com.cyviro.referendum;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilesTest {

	@Test
	public void md5DaLos32DigitosHexadecimales() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utiles.md5("abc"));
	}

	@Test
	public void unaRespuestaQueNoEsJSONOUnaLlamadaFallidaDanVacio() throws Exception {
		assertEquals(0, Utiles.responseToJSONArray(respuesta("<html>error</html>")).length());
		// A JSON array is valid JSON but not an object, so responseToJSONObject also returns an
		// empty result.
		assertEquals(0, Utiles.responseToJSONObject(respuesta("[1,2]")).length());
		// Port 1 on localhost normally has no listener, so the connection is refused and
		// http2object returns an empty object.
		assertEquals(0, Utiles.http2object("http://localhost:1/", new ArrayList<NameValuePair>()).length());
	}

	private static HttpResponse respuesta(String cuerpo) throws Exception {
		// A hand-built response with status 200 lets the parse helpers be tested without a
		// network.
		HttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		r.setEntity(new StringEntity(cuerpo));
		return r;
	}
}
