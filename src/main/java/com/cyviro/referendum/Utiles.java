/*
 * Shared helpers: md5 turns text into a lowercase hex digest, and http2object posts a URL-encoded
 * form with Apache HttpClient and parses the reply through responseToJSONObject. The parse helpers
 * turn a JSON error into an empty JSONArray or JSONObject. http2object also turns an IOException
 * into an empty object, so a bad body and a failed connection look the same to the caller, who
 * must treat an empty object as failure.
 */
package com.cyviro.referendum;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utiles {

	/**
	 * Calcula el hash MD5 de un texto
	 * @param texto - Texto del que se calcula el hash (la id de android del usuario)
	 * @return El hash en 32 dígitos hexadecimales en minúscula
	 */
	public static String md5(String texto) {
		try {
			// Taking the UTF-8 bytes makes the digest independent of the platform's default
			// charset.
			byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// %02x pads each byte to two digits and prints a negative byte as its unsigned value,
			// so -1 gives "ff" and the 16 digest bytes always give 32 characters.
			for(byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only rethrows a checked exception that
			// should not occur.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param response - Respuesta del servidor
	 * @return JSONArray del cuerpo de la respuesta, vacío si no es un JSON
	 */
	public static JSONArray responseToJSONArray(HttpResponse response) throws IOException {
		try {
			// A body that is valid JSON of the other kind, such as an object, also throws
			// JSONException and ends as an empty array.
			return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (JSONException e) {
			Log.e("JSON", "There was an error parsing the JSON", e);
			return new JSONArray();
		}
	}

	/**
	 * @param response - Respuesta del servidor
	 * @return JSONObject del cuerpo de la respuesta, vacío si no es un JSON
	 */
	public static JSONObject responseToJSONObject(HttpResponse response) throws IOException {
		try {
			// An array body such as "[1,2]" is not an object, so it takes the catch and gives an
			// empty object, as UtilesTest checks.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (JSONException e) {
			Log.e("JSON", "There was an error parsing the JSON", e);
			return new JSONObject();
		}
	}

	/**
	 * Envía un formulario por POST
	 * @param url - Dirección a la que se envía
	 * @param nameValuePairs - Campos del formulario
	 * @return JSONObject de la respuesta, vacío si la llamada falla
	 */
	public static JSONObject http2object(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// execute blocks the calling thread until the server answers. An unreachable host
			// throws IOException, which is handled below.
			return responseToJSONObject(httpclient.execute(httppost));
		} catch (IOException e) {
			e.printStackTrace();
			// The empty object has no "result" key, so calling getString("result") on it throws
			// JSONException.
			return new JSONObject();
		}
	}
}
