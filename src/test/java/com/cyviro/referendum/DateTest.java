/*
 * Checks that accepting the Date screen returns result code 1, with the chosen date and time as
 * the int extras dia, mes, ano, hora and minuto, and the month counted from 0 as DatePicker counts
 * it.
 */
package com.cyviro.referendum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DateTest {

	@Test
	public void aceptarDevuelveLaFechaYHoraElegidas() {
		Date date = Robolectric.buildActivity(Date.class).setup().get();
		((DatePicker)date.findViewById(R.id.datePicker1)).updateDate(2027, 2, 15);
		TimePicker tp = (TimePicker)date.findViewById(R.id.timePicker1);
		// setHour takes 0 to 23, so 18 is six in the evening whatever format the picker displays.
		tp.setHour(18);
		tp.setMinute(45);
		date.findViewById(R.id.button_date_pasarFechaHora).performClick();

		ShadowActivity sombra = shadowOf(date);
		// Result code 1, not RESULT_OK (-1), is also what CrearReferendumTest sends back.
		assertEquals(1, sombra.getResultCode());
		Intent datos = sombra.getResultIntent();
		assertEquals(15, datos.getIntExtra("dia", 0));
		// updateDate got month 2, which is March; the extra keeps the zero-based value.
		assertEquals(2, datos.getIntExtra("mes", 0));
		assertEquals(2027, datos.getIntExtra("ano", 0));
		assertEquals(18, datos.getIntExtra("hora", 0));
		assertEquals(45, datos.getIntExtra("minuto", 0));
	}
}
