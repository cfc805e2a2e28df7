/*
 * Main screen: downloads the user's referendums on a background thread, stores the array in
 * DatosReferendumsSingleton, and feeds each title to referendums_adapter through handler messages.
 * Tapping a row opens VerReferendum or VerReferendumTerminado depending on the entry's lapsed
 * flag. Returning from any started activity repeats the download with the list cleared first.
 * onCreate also registers the activity with Sincronizador and starts that service. Rows and
 * json_referendums must stay in the same order, because a row position is used directly as an
 * array index.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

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

public class ReferendumActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Runs on the UI thread for each message from a worker. Any non-empty value is added as a row,
	 * cut to its first 50 characters plus "...", so a 60-character title shows 50 characters and
	 * the ellipsis.
	 */
	private Handler handler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	    	// Añade el referendum a la lista, o la vacía si recibe "dellall"
	    	if(!msg.getData().getString("referendum").equals("")) {
				
	    		String ref = msg.getData().getString("referendum");
	    		
	    		if(ref.length() > 50) {
	    			ref = ref.substring(0, 50);
	    			ref += "...";
	    		}
				referendums_adapter.add(ref);
	    	}
			// "dellall" is non-empty, so it is first added as a row and then removed by clear,
			// leaving the list empty.
			if(msg.getData().getString("referendum").equals("dellall")) {
				referendums_adapter.clear();
			}
	    }
	};
	
	private Button nuevoRefButton;
	
	private ArrayAdapter<String> referendums_adapter;
	
	/**
	 * Last downloaded array. It is assigned on a worker thread and read by mostrarReferendum on
	 * the UI thread to turn a row position into its referendum.
	 */
	JSONArray json_referendums;
	
	/**
	 * Hash of the device's ANDROID_ID computed by Utiles.md5, sent as the only request field.
	 */
	protected String user_hash;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Obtiene el hash del usuario a partir de la id single de android
        user_hash = Utiles.md5(Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID)); 
        
        // Botón crear_referendum
        nuevoRefButton = (Button)findViewById(R.id.crear_referendum_button);
        nuevoRefButton.setOnClickListener(this);
        
        referendums_adapter = new ArrayAdapter<String>(this,R.layout.row_referendum);
        
        // Adaptador listview de referendums del usuario
        ListView listView1 = (ListView)findViewById(R.id.listView_referendums);
		listView1.setAdapter(referendums_adapter);
        
		
		// Para ver un referendum cuando se hace clic
				listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The row position maps one to one onto json_referendums, because the rows
					// were posted from that array in index order.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mostrarReferendum(position);
					}
				});
				
		// The progress dialog stays up until every row message has been posted by the worker.
		final ProgressDialog dialog = ProgressDialog.show(this, "Cargando", "Obteniendo lista de referendums", true);
		// hilo para asincronizar
		Thread thread = new Thread() {
        	@Override
        	public void run() {
        		// Se prepara para poder hacer una llamada asociada
        		Looper.prepare();
        		
		// Estructura para almacene el JSON de referendums
		
		json_referendums = getReferendums(user_hash);
		
		// Guarda los referendums descargados para acceso desde otras actividades
		DatosReferendumsSingleton.getInstance().setJson_datos(json_referendums);
		// getReferendums returns an empty array after a network exception, so in that case the
		// loop below adds no rows.
		JSONObject json_referendum;	
		
		try {
			// Recorre el JSON de referendums para mostrarlos por pantalla
			for(int i=0; i<json_referendums.length(); ++i) {
				// Each element needs a string "text" and a boolean "lapsed". The first element
				// missing either one ends the loop through the catch, so later referendums are not
				// listed.
				json_referendum = (JSONObject)json_referendums.get(i);
				String referendum_texto = json_referendum.getString("text");
				boolean lapsed = json_referendum.getBoolean("lapsed");
				// Comprueba si el referendum ha terminado
				if(lapsed)
					referendum_texto = "[F] " + referendum_texto;
				// The "[F] " prefix is added before posting, so the 50-character cut in handler
				// counts the prefix too.
				sendStringMessageHandler("referendum",referendum_texto);
			}
		} catch (JSONException e) {
			Log.e("JSON", "There was an error parsing the JSON", e);
		}
		
		
		dialog.dismiss();
		// Termina el hilo en cuanto no le queda nada por hacer
		Looper.myLooper().quit();
		// The looper is quit first, so loop returns immediately and the thread ends.
		Looper.loop();
        	}
		};
		thread.start();
		
		
	    
		// Para que el sincronizador pueda mostrar Toasts
		Sincronizador.setMainActivity(this);
		// setMainActivity must run before the service starts, since the service's toast handler
		// and onDestroy use the stored activity.
		Intent svc = new Intent(this, Sincronizador.class);
	    startService(svc);
    }
    
    /**
	 * Reescribe la función para actualizar la lista de referendums
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on every return from CrearReferendum, VerReferendum or VerReferendumTerminado,
		// whatever the codes, and reloads the whole list.
		final ProgressDialog dialog = ProgressDialog.show(this, "Actualizando", "Comprobando cambios", true);
		// hilo para asincronizar
		Thread thread = new Thread() {
        	@Override
        	public void run() {
        		// Se prepara para poder hacer una llamada asociada
        		Looper.prepare();
        		
		// Estructura para almacene el JSON de referendums
		
		json_referendums = getReferendums(user_hash);
		
		// Guarda los referendums descargados para acceso desde otras actividades
		DatosReferendumsSingleton.getInstance().setJson_datos(json_referendums);
		JSONObject json_referendum;	
		// The clear is posted before any new title. Messages are handled in order, so the old rows
		// are gone before the new ones arrive.
		sendStringMessageHandler("referendum","dellall");
		try {
			// Recorre el JSON de referendums para mostrarlos por pantalla
			for(int i=0; i<json_referendums.length(); ++i) {
				json_referendum = (JSONObject)json_referendums.get(i);
				String referendum_texto = json_referendum.getString("text");
				boolean lapsed = json_referendum.getBoolean("lapsed");
				// Comprueba si el referendum ha terminado
				if(lapsed)
					referendum_texto = "[F] " + referendum_texto;
				sendStringMessageHandler("referendum",referendum_texto);
			}
		} catch (JSONException e) {
			Log.e("JSON", "There was an error parsing the JSON", e);
		}
		
		
		dialog.dismiss();
		// Termina el hilo en cuanto no le queda nada por hacer
		Looper.myLooper().quit();
		Looper.loop();
        	}
		};
		thread.start();
    }

	/**
	 * Permite ver el referendum de un item en concreto de la ListView 
	 * @param position - Posición del JSONObject referendum dentro del JSONArray
	 */
	protected void mostrarReferendum(int position) {
		JSONObject ref;
		
		try {
			// The referendum is passed on as its JSON text. The 50-character cut only affects the
			// displayed row, not this lookup.
			ref = (JSONObject) json_referendums.get(position);
			boolean lapsed = ref.getBoolean("lapsed");
			
			// Sincronizador edits this same array object, so it can set lapsed to true on a row
			// still shown without "[F] ". Tapping that row then opens the statistics screen.
			if(!lapsed) {
				// Cambia a la página donde se vota el referendum
				Intent i = new Intent(this, VerReferendum.class);
				i.putExtra("referendum",ref.toString());
				this.startActivityForResult(i,1);
			} else {
				// Cambia a la página donde se ven las estadísticas/gráficas
				Intent i = new Intent(this, VerReferendumTerminado.class);
				i.putExtra("referendum",ref.toString());
				this.startActivityForResult(i,1);
			}
			System.out.print("ca");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

/**
 * 
 * @param user_hash - Hash MD5 del dispositivo del usuario
 * @return JSONArray con todos los referendums del usuario
 */
	private JSONArray getReferendums(String user_hash) {
		// Posts user_hash as a form field and converts the response with
		// Utiles.responseToJSONArray. A ClientProtocolException or IOException leaves the empty
		// array created here as the result.
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://referendum-server.example/Referendum/getReferendums/");
        JSONArray j = new JSONArray();
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            j = Utiles.responseToJSONArray(response);
            Log.v("ca", "caca");
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return j;
	}
    
    /**
     * Posts the value under key to handler, which applies it on the UI thread in posting order.
     */
    private void sendStringMessageHandler(String key, String message) {
        Bundle bu = new Bundle();
        bu.putString(key, message);
        Message msg = new Message();
        msg.setData(bu);
        handler.sendMessage(msg);
    }

    public void onClick(View v) {
    	// Request code 1 is not checked on return. Any return reloads the list through
    	// onActivityResult.
    	if(v == nuevoRefButton) {
    		Intent i = new Intent(this, CrearReferendum.class);
    		this.startActivityForResult(i,1);
    	}
    }
}
