/*
 * Lets the user build a referendum from a title, a list of at least two question texts held in an
 * ArrayAdapter, and a closing date and time picked in the Date activity and returned through
 * onActivityResult. When the create button passes validation, crearReferendum sends the title, the
 * questions as a JSON array, the date as a JSON object and the device hash from a background
 * thread, then closes the activity. The worker thread reports the server's result through handler,
 * which shows a toast on the UI thread. The date fields are shared by onActivityResult, the
 * validation in onClick and the worker thread.
 */
package com.cyviro.referendum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrearReferendum extends Activity implements View.OnClickListener {
	
	/**
	 * Receives the value posted by sendStringMessageHandler under "crear_referendum". "ok" and
	 * "no" each show a toast, and any other value shows nothing. The worker falls back to "no"
	 * when the reply has no "result", so a reply without that field shows the failure toast.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// Muestra toast
	    	if(msg.getData().getString("crear_referendum").equals("ok"))
	    		Toast.makeText(getApplicationContext(),
					"Referendum creado",
					Toast.LENGTH_LONG).show();
	    	
	    	else if(msg.getData().getString("crear_referendum").equals("no"))
	    		Toast.makeText(getApplicationContext(),
					"No se ha podido crear el referendum",
					Toast.LENGTH_LONG).show();
	    	
	    }
	};
	
	private Button nuevaPregunta;
	private Button crearRef;
	private Button seleccionarFechaHora;
	private EditText editReferendum;
	/**
	 * Holds the question texts in display order. Its contents are exactly what crearReferendum
	 * sends, and its count must reach 2 before creation is allowed.
	 */
	private ArrayAdapter<String> preguntas_adapter;
	Activity estaActividad;
	private JSONObject json_referendums;
	
	/**
	 * Date and time chosen in Date. All start at 0, and a 0 left in dia, mes or ano blocks
	 * creation. mes is stored 1-based.
	 */
	private int hora;
	private int minuto;
	private int ano;
	private int mes;
	private int dia;
	
	/**
	 * Hash of the device's ANDROID_ID computed by Utiles.md5. It is sent with the request as the
	 * creator's identity.
	 */
	private String user_hash;
	
	/**
	 * These must match the constants in Date. RESULT_OK here is a local 1, not Activity.RESULT_OK
	 * (-1), so onActivityResult only accepts results that Date set with this 1.
	 */
	private static final int REQUEST_CODE = 123;
	private static final int RESULT_OK = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crear_referendum);
        
        
        // Obtiene el hash del usuario a partir de la id single de android
        user_hash = Utiles.md5(Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID)); 
		
        // Kept so the anonymous listeners and the worker thread can reach the activity, for the
        // dialog builder and for finish.
        estaActividad = this;
        
        // Edit Text (nombre referendum)
    	editReferendum = (EditText)findViewById(R.id.editTextNuevoReferendum);
    	
    	// Botón añadir nueva pregunta
    	nuevaPregunta = (Button)findViewById(R.id.button_anadir_pregunta);
        nuevaPregunta.setOnClickListener(this);
    	
        // Botón crear referendum
    	crearRef = (Button)findViewById(R.id.button_crear);
        crearRef.setOnClickListener(this);
        
        // Botón seleccionar fecha y hora
        seleccionarFechaHora = (Button)findViewById(R.id.button_seleccionarfechahora);
        seleccionarFechaHora.setOnClickListener(this);
        
        // Adaptador preguntas
        preguntas_adapter = new ArrayAdapter<String>(this,R.layout.row_referendum);
		
        // Adaptador listview de preguntas
        ListView listView1 = (ListView)findViewById(R.id.listViewPreguntasReferendum);
		listView1.setAdapter(preguntas_adapter);
		
		// Para borrar preguntas cuando se hace click
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(estaActividad);
				
				builder.setMessage("¿Desea borrar la pregunta?")
				       .setCancelable(false)
				       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
				           // ArrayAdapter.remove drops the first string equal to the item, not the
				           // tapped row. With two "Yes" entries, tapping the second one still
				           // removes the first.
				           public void onClick(DialogInterface dialog, int id) {
				        	   // QUITA LA PREGUNTA del adaptador
								preguntas_adapter.remove(preguntas_adapter.getItem(position));
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				final AlertDialog alert = builder.create();
				
				alert.show();
			}
		});
		
		// Resets the chosen date, so submitting without a pick fails the check in onClick.
		minuto = hora = ano = mes = dia = 0;
    }
	
	/**
	 * Recoge la fecha y hora seleccionadas en la actividad hija
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only reacts when Date returns with this code pair. A back press yields RESULT_CANCELED
		// (0), which leaves the previous selection and the button label unchanged.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			// recoge parámetros de la actividad hija fecha_hora
			dia = data.getIntExtra("dia", 0);
			// DatePicker months run from 0 to 11, so one is added. A picked March arrives as 2 and
			// is stored as 3, which also keeps mes nonzero for validation.
			mes = data.getIntExtra("mes", 0) + 1;
			ano = data.getIntExtra("ano", 0);
			hora = data.getIntExtra("hora", 0);
			minuto = data.getIntExtra("minuto", 0);
			
			// No zero padding is applied, so 9:07 shows as 9:7.
			seleccionarFechaHora.setText(dia+"/"+mes+"/"+ano+" - "+hora+":"+minuto);
		}
		
	}
	
	/**
	 * Manejador de eventos de click para los botones
	 */
	public void onClick(View v) {

		// Si pulsa en el botón de nueva pregunta
		if (v == nuevaPregunta) {
			
			// Only an exactly empty string is rejected, so text made of spaces is added. The input
			// field is cleared in both cases.
			boolean valido = true;
			
			
			// Obtiene la pregunta
			TextView text = (TextView)findViewById(R.id.editText_nuevapregunta);
			String texto = text.getText().toString();
			
			// Comprueba que no esté vacía
			if(texto.equals(""))
				valido = false;
			
			// Añade a la lista de preguntas
			if(valido)
				preguntas_adapter.add(texto);
			
			// Limpia el cuadrado de nueva pregunta
			text.setText("");
		
		} else if(v == crearRef) {
			
			// Se comprueban los campos obligatorios del referendum (la fecha ya incluye la hora)
			if(!editReferendum.getText().toString().equals("") && dia!=0 && mes!=0 && ano!=0 && preguntas_adapter.getCount() >= 2) {
				// Reached only with a non-empty title, a chosen day, month and year, and at least
				// two questions. Hour and minute are not checked, because 0 is a valid midnight
				// value.
				crearReferendum();
				
			} else
				Toast.makeText(getApplicationContext(),
						"No ha rellenado los campos correctamente",
						Toast.LENGTH_SHORT).show();
		
		/* Abre la actividad Date. Cuando regresa, la fecha y hora se recogen en onActivityResult */
		} else if(v == seleccionarFechaHora)
			startActivityForResult(new Intent(this, Date.class), REQUEST_CODE);
		
	}
	
	/**
	 * Shows an indeterminate progress dialog, then does the network call on a new thread so the UI
	 * thread does not block. The thread reads the adapter, the title field and the date fields
	 * directly, so they must not change while it runs.
	 */
	private void crearReferendum() {
    	
    	final ProgressDialog dialog = ProgressDialog.show(this, "Cargando", "Creando referendum", true);
    	// hilo para asincronizar
    	Thread thread = new Thread() {
        	@Override
        	public void run() {
        		// Se prepara para poder hacer una llamada asociada
        		Looper.prepare();
        		
        		// Añade las respuestas a la peticion
        		JSONArray jsonref = new JSONArray();
        		// Each question becomes one array element in list order, for example two rows A
        		// and B give ["A","B"].
        		for(int i=0; i<preguntas_adapter.getCount(); ++i)
        			jsonref.put(preguntas_adapter.getItem(i));
        		
        		JSONObject jso_user_hash = new JSONObject();
        		try {
					jso_user_hash.put("user_hash", user_hash);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        		
        		// Produces an object such as {"day":5,"month":3,"year":…,"minute":7,"hour":9}. The
        		// catch exists only because put declares JSONException.
        		JSONObject jso_time = new JSONObject();
        		try {
					jso_time.put("day", dia);
					jso_time.put("month", mes);
					jso_time.put("year", ano);
					jso_time.put("minute", minuto);
					jso_time.put("hour", hora);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		
        		// Procedimiento de conexion
                List<NameValuePair> nameValuePairs;
                // The capacity 3 is only a sizing hint, and the list grows to hold the four pairs
                // added.
                nameValuePairs = new ArrayList<NameValuePair>(3);
                // The title is percent-encoded as UTF-8 before it goes into the pair. If encoding
                // throws, the question pair is left out and the request is still sent.
                try {
	                // Añade a la petición la pregunta encodeada.
                	nameValuePairs.add(new BasicNameValuePair("question", URLEncoder.encode(editReferendum.getText().toString(), "utf-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	            // The questions travel under the key "answer" as JSON array text, and the date
	            // travels under "timestamp" as JSON object text.
	            nameValuePairs.add(new BasicNameValuePair("answer", jsonref.toString()));
	            nameValuePairs.add(new BasicNameValuePair("timestamp", jso_time.toString()));
	            nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
        		// The reply's "result" string is forwarded to handler, and optString substitutes
        		// "no" when the field is absent.
        		sendStringMessageHandler("crear_referendum", Utiles.http2object("http://referendum-server.example/Referendum/create/",nameValuePairs).optString("result", "no"));
        		// The dialog is dismissed from the worker thread, before the posted message is
        		// necessarily handled.
        		dialog.dismiss();
        		// Espera 0,1 segundos
        		try {
					sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			// finish runs whatever the result, so the activity also closes after a failure. No
    			// setResult is called, so the parent receives RESULT_CANCELED, and
    			// ReferendumActivity reloads its list regardless.
    			estaActividad.finish();
        		
        		// Termina el hilo en cuanto no le queda nada por hacer
        		Looper.myLooper().quit();
        		// The looper is quit before loop is called, so loop returns at once and run ends
        		// here. Looper.prepare at the start is what makes myLooper non-null.
        		Looper.loop();
        		
        	}
        };
        thread.start();
    }
	
	/**
	 * Wraps one string in a Bundle under key and posts it to handler. The message is then handled
	 * on the thread that created handler, which is the UI thread because it is built with the
	 * activity.
	 */
	private void sendStringMessageHandler(String key, String message) {
	    Bundle bu = new Bundle();
	    bu.putString(key, message);
	    Message msg = new Message();
	    msg.setData(bu);
	    handler.sendMessage(msg);
	}

}
