/*
 * Shows one open referendum, passed as JSON in the "referendum" intent extra, as a question with
 * one radio button per answer, and sends the chosen answer as a vote. onCreate parses the extra
 * into id_ref and id_ans, and the radio group listener keeps id_ans in step with the user's
 * choice. Tapping the vote button starts a worker thread that hashes the device's ANDROID_ID,
 * calls Votar and passes the outcome to the main-thread handler as a Bundle string. The handler
 * treats an empty string as success, and the worker finishes the activity in every case.
 */
package com.cyviro.referendum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerReferendum extends Activity implements View.OnClickListener{

	private Button botonVotar;
	private TextView textPregunta;
	private TextView textHora;
	private RadioGroup radioOpciones;
	private JSONObject json_ref;
	private int id_ref;
	/**
	 * Answer id sent with the vote; it stays 0 when no button is checked, because button ids are
	 * the answers' own ids.
	 */
	private int id_ans = 0;
	private RadioButton[] respuestas;
	private Activity estaActividad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ver_referendum);
		estaActividad = this;
		this.botonVotar = (Button)findViewById(R.id.button_verreferendum_votar);
		this.botonVotar.setOnClickListener(this);
		this.textPregunta = (TextView)findViewById(R.id.textView_verreferendum_pregunta);
		this.textHora = (TextView)findViewById(R.id.textView_verref_horafin);
		this.radioOpciones = (RadioGroup)findViewById(R.id.radioGroupRespuestas);
		
		this.radioOpciones.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button's view id is its answer id, so checkedId can be sent as the answer
				// without any lookup.
				id_ans = checkedId;
			}
		});
		
		Intent in = getIntent();
		
		try {
			json_ref = new JSONObject(in.getExtras().getString("referendum"));
			// The answer this user already gave; the button with the same id starts out checked.
			int respuesta = json_ref.getInt("myanswer");
			String text = json_ref.getString("text");
			this.textPregunta.setText(text);
			this.textHora.setText("Finalización: " + json_ref.getString("date_format"));
			JSONArray json_resp = json_ref.getJSONArray("answers");
			respuestas = new RadioButton[json_resp.length()];
			id_ref = json_ref.getInt("id");
			id_ans = 0;
			//rellenar radiogroup
			for(int i = 0; i < json_resp.length(); ++i){
				RadioButton b = new RadioButton(this.getApplicationContext());
				JSONObject jo = (JSONObject) json_resp.get(i);
				b.setId(jo.getInt("id"));
				b.setText(jo.getString("text"));
				respuestas[i] = b;
				// The button is not yet in the group, so setChecked does not reach the listener;
				// id_ans is therefore set by hand. Example: myanswer 7 with answers 5 and 7 checks
				// the second button and gives id_ans 7, while a myanswer matching no answer leaves
				// id_ans at 0.
				if (jo.getInt("id") == respuesta){
					b.setChecked(true);
					id_ans = jo.getInt("id");
				}
				radioOpciones.addView(b);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts user_hash, id_referendum and id_answer as a form and returns the parsed reply; if the
	 * request fails, the returned object is empty, so the caller's getString throws JSONException.
	 */
	private JSONObject Votar(String user_hash, int id_ref, int id_ans){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://votaciones.example/Referendum/vote/");
		JSONObject j = new JSONObject();
		try {
            // Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
			nameValuePairs.add(new BasicNameValuePair("id_referendum", id_ref+""));
			nameValuePairs.add(new BasicNameValuePair("id_answer", id_ans+""));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            
            j = Utiles.responseToJSONObject(response);

			Log.v("ca","caca");
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return j;
	}

	public void onClick(View v) {
		if (v==this.botonVotar){
			final ProgressDialog dialog = ProgressDialog.show(VerReferendum.this, "Cargando", "Registrando voto", true);
			Thread thread = new Thread() {
	    		@Override
	    		public void run() {
	    			Looper.prepare();
		    		// Each device always yields the same user_hash, because the hash is the md5 of
		    		// ANDROID_ID.
		    		String id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
					String user_hash = Utiles.md5(id);
					JSONObject json_voto = Votar(user_hash, id_ref, id_ans);
					try {
						String result = json_voto.getString("result");
						String message = json_voto.getString("message");
						// An empty message means success to the handler, and any other text is
						// shown to the user as it stands.
						if (result.equals("ok"))
							message = "";
						sendStringMessageHandler("result", message);
					} catch (JSONException e) {
						Log.e("JSON", "There was an error parsing the JSON", e);
						// A reply without "result" or "message" ends up here, including the empty
						// object from a failed request.
						sendStringMessageHandler("result", "No se ha podido registrar el voto");
					}
					dialog.dismiss();
		            try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		            // The activity closes whether or not the vote was recorded, about 100 ms after
		            // the message is queued.
		            estaActividad.finish();
			        // Termina el hilo en cuanto no le queda nada por hacer
			        Looper.myLooper().quit();
			        Looper.loop();
	    		}
	    	};
	                    	
	    	thread.start();
			
		}
	}

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * can show toasts.
     */
    private Handler handler = new Handler() {
        @Override
    	public void handleMessage(Message msg) {
        	if (msg.getData().getString("result").equals("")){
				Toast.makeText(VerReferendum.this.getApplicationContext(), "Voto registrado", Toast.LENGTH_SHORT).show();
				VerReferendum.this.finish();
        	}
        	else
        		Toast.makeText(VerReferendum.this.getApplicationContext(), msg.getData().getString("result"), Toast.LENGTH_SHORT).show();
        }
    };

	/**
	 * The handler reads only the key "result", so callers must pass that key.
	 */
	private void sendStringMessageHandler(String key, String message){
		Bundle bu = new Bundle();
		bu.putString(key, message);
		Message msg = new Message();
		msg.setData(bu);
		handler.sendMessage(msg);
	}
}
