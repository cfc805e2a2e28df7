/*
 * Shows a finished referendum from the JSON "referendum" intent extra: its question, its total
 * number of votes and a chart that a WebView loads from the "chart" URL.
 */
package com.cyviro.referendum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VerReferendumTerminado extends Activity  {

	private TextView textPregunta;
	private TextView textVotos;
	protected URL fileUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ver_referendum_terminado);
		this.textPregunta = (TextView)findViewById(R.id.textView_verreferendum_terminado);
		this.textVotos = (TextView)findViewById(R.id.textView_verreferendum_votos);
		WebView wb = (WebView)findViewById(R.id.webView_grafica);
	
		Intent in = getIntent();

		try {
			String ref = in.getExtras().getString("referendum");
			JSONObject json_ref = new JSONObject(ref);
			// A missing "votes" key throws here, before any view is filled.
			json_ref.getInt("votes");
			this.textPregunta.setText(json_ref.getString("text"));
			this.textVotos.setText("Número de votos: " + json_ref.getInt("votes"));
			wb.loadUrl(json_ref.getString("chart"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}
}
