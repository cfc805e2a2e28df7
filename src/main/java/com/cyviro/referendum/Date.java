/*
 * Shows a date picker and a time picker. On the button press it returns day, month (0-based),
 * year, hour and minute as extras to the activity that started it, then closes. The result code 1
 * must equal the RESULT_OK that CrearReferendum checks.
 */
package com.cyviro.referendum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class Date extends Activity{
	 private static final int REQUEST_CODE = 123;
	 private static final int RESULT_OK = 1;
	
	DatePicker dp;
	TimePicker tp;
	Button boton;
	Intent i;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fecha_hora);
        // The launching intent is reused to carry the result extras back.
        i = this.getIntent();
        dp = (DatePicker)findViewById(R.id.datePicker1);
        tp = (TimePicker)findViewById(R.id.timePicker1);
        boton = (Button) findViewById(R.id.button_date_pasarFechaHora);
        boton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				i.putExtra("dia", dp.getDayOfMonth());
				i.putExtra("mes", dp.getMonth());
				i.putExtra("ano", dp.getYear());
				i.putExtra("hora", tp.getCurrentHour());
				i.putExtra("minuto", tp.getCurrentMinute());
				
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
    }
}
