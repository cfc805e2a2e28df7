/*
 * Background service that, on a fixed-rate Timer, walks the shared referendum array from
 * DatosReferendumsSingleton and marks as lapsed every entry whose "timestamp", in seconds, has
 * passed. It posts a notification for each entry it marks. The Timer is built in
 * iniciarSincNotificaciones, which always replaces any earlier Timer, and is cancelled in
 * onDestroy. The interval comes from getTiempoNotif. MAIN_ACTIVITY is a static reference that
 * ReferendumActivity sets before starting the service, and it is used for toasts.
 */
package com.cyviro.referendum;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sincronizador extends Service {
	/**
	 * Reassigned from getTiempoNotif in onCreate and before every reschedule.
	 */
	private static long UPDATE_NOTIF_INTERVAL = 60 * 1000; // PARAMETRIZABLE... ahora está hardcodeado a 1 min
	private static long UPDATE_GPS_INTERVAL = 10 * 1000;  //10 segundos
	/**
	 * Every notification uses this one id, so a new one replaces the previous one. Two referendums
	 * ending in the same pass leave only the second visible.
	 */
	public static final int NOTIF_ID = 123;
	private LocationManager locationManager;
    private String provider;
		
	/**
	 * A cancelled Timer cannot be rescheduled, which is why iniciarSincNotificaciones builds a
	 * fresh one.
	 */
	private Timer timerNotif = new Timer();
	
	public static final String PREFS_NAME = "DatosUsuario";
	
	private int reuniones_v = 0;
	
	
	
	/**
	 * Manejador, para el sincronizador las notificaciones
	 */
		private final Handler sincronizadorHandler = new Handler() {
		    // Uses MAIN_ACTIVITY's application context, so setMainActivity must have run before a
		    // message reaches this handler.
		    @Override
		    public void handleMessage(Message msg) {
		    	Toast.makeText(MAIN_ACTIVITY.getApplicationContext(), "Sincronizando... Espere",Toast.LENGTH_SHORT).show();
		    }
		};
		
	@Override
	public IBinder onBind(Intent intent) {
		// Works as a started service only; binding returns null.
		return null;
	}
	
	public void onCreate() {
	    super.onCreate();
	    // Reads the interval before the first schedule, so the Timer uses the getTiempoNotif
	    // value.
	    UPDATE_NOTIF_INTERVAL = getTiempoNotif();
	    _startService();
	}
	
	public void onDestroy() {
	    super.onDestroy();
	    _shutdownService();
	    if (MAIN_ACTIVITY != null)
	        showToast("MyService stopped");
	}
	
	
    public void _startService() {
        if (timerNotif == null)
            timerNotif = new Timer();
               
        iniciarSincNotificaciones();
    }
    
    /**
     * With delay 0, the first check runs at once and then repeats every UPDATE_NOTIF_INTERVAL ms
     * on the Timer's own thread, not the main thread.
     */
    private void iniciarSincNotificaciones() {
    	UPDATE_NOTIF_INTERVAL = getTiempoNotif();
    	// Si hay un timerNotif ya creado lo cancela y lo purga
        if (timerNotif != null) {
            // cancel stops future runs and purge drops the cancelled tasks; the old Timer is then
            // discarded.
            timerNotif.cancel();
            timerNotif.purge();
        }
        
        // Crea el nuevo TimerTask
        timerNotif = new Timer();
        //Schedule a task for repeated fixed-rate execution after a specific delay has passed.
        timerNotif.scheduleAtFixedRate(new TimerTask(){ public void run() {sincronizar();}}, 0L, 
                UPDATE_NOTIF_INTERVAL);	
    }
    
    /**
     * Runs on the Timer thread and edits the same JSONArray object the main screen holds, because
     * the singleton hands out its reference.
     */
    protected void sincronizar() {
    	
    	JSONArray datos_ref = DatosReferendumsSingleton.getInstance().getJson_datos();
    	
    	// Current time in whole seconds, so "timestamp" is compared as Unix seconds. For example,
    	// 1,700,000,005,123 ms becomes 1,700,000,005.
    	long time = System.currentTimeMillis()/ 1000;
    	JSONObject j_ref;
    	try {
    		
			// Marca como terminados los referendums cuyo plazo ha pasado y avisa con una notificación
			for(int i=0; i<datos_ref.length(); ++i) {
				// A missing or wrong-typed field ends the pass through the catch, and the later
				// entries wait for the next run.
				j_ref = datos_ref.getJSONObject(i);

				long timestamp = j_ref.getLong("timestamp");
				boolean lapsed = j_ref.getBoolean("lapsed");
				
				// Setting lapsed to true stops the entry from matching again on the next pass, so
				// each referendum notifies only once.
				if(timestamp < time && lapsed==false) {
					j_ref.put("lapsed", true);
					crearNotificacion(j_ref);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private void comprobarIntervalosSinc() {
    	try {
    		// Comprueba si ha cambiado el intervalo de notificaciones
    		Log.v("LocalyZA_sync", "Comprobando intervalos");
    		comprobarTiempoNotificaciones();
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    protected void comprobarTiempoNotificaciones() {
    	// Reschedules only when the interval has changed. While getTiempoNotif returns a constant,
    	// the values match and nothing happens.
    	if(UPDATE_NOTIF_INTERVAL != getTiempoNotif()) {

        	UPDATE_NOTIF_INTERVAL = getTiempoNotif();
        	iniciarSincNotificaciones();
        }
	}
/**
 * Función que comprueba si el número de reuniones ha aumentado
 */
	private boolean comprobarReunionesNuevas() {
    	
    	boolean hayMas = false;
    	String reuniones_a = "";
    	int reuniones_n = Integer.valueOf(reuniones_a);
    	
    	// Si hay reuniones nuevas en el servidor, comprueba que son más reuniones.
    	if(reuniones_n - reuniones_v > 0) {
    		reuniones_v = reuniones_n;
    		hayMas = true;
    	}
    	
    	return hayMas;
    	
	} /* FIN COMPROBAR REUNIONES NUEVAS */
	private void _shutdownService() {
	    // Only cancels the Timer. _startService later replaces it, because
	    // iniciarSincNotificaciones always builds a new one.
	    if (timerNotif != null) timerNotif.cancel();
	}
	
	/**
	 * Static, so it outlives any single service instance. It stays null until ReferendumActivity
	 * sets it.
	 */
	private static Activity MAIN_ACTIVITY;
	
	public static void setMainActivity(Activity mainActivity) {
	    MAIN_ACTIVITY = mainActivity;
	}
	
	public void showToast(String message) {
	    Context context = getApplicationContext();
	    int duration = Toast.LENGTH_SHORT;
	
	    Toast toast = Toast.makeText(context, message, duration);
	    toast.show();
	}
/**
 * Obtiene el intervalo de actualización de las notificaciones
 * @return Intervalo de actualización de las notificaciones
 */
	private long getTiempoNotif() {
		// Fixed at 60,000 ms, which is one minute.
		return 60 * 1000;
	}


	/**
	 * Crea la notificación de un referendum terminado
	 * @param json_ref - JSONObject del referendum
	 */
	private void crearNotificacion(JSONObject json_ref) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		// Establece los parámetros por defecto
		int icon = R.drawable.icon;
		CharSequence tickerText = "Un referendum ha terminado";
		CharSequence contentTitle = "Referendum ";
	
		
		try {
			// When "text" is missing, the title stays "Referendum " alone.
			contentTitle = contentTitle + json_ref.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		CharSequence contentText = "Las estadisticas han sido calculadas";
		
		long when = System.currentTimeMillis();
		
		// Tapping opens VerReferendumTerminado with the referendum JSON, which already has lapsed
		// set to true.
		Intent notificationIntent = new Intent(this, VerReferendumTerminado.class);
		notificationIntent.putExtra("referendum", json_ref.toString());

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by the latest referendum.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(icon, tickerText, when);
        
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		
		// Pone una serie de configuraciones en la notificación
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		mNotificationManager.notify(NOTIF_ID, notification);
		
	}

}
