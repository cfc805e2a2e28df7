/*
 * Holds the single app-wide JSONArray of downloaded referendums. ReferendumActivity stores the
 * array here and Sincronizador reads it and edits it in place; set keeps the caller's reference.
 */
package com.cyviro.referendum;

import org.json.JSONArray;

public class DatosReferendumsSingleton {
	private static DatosReferendumsSingleton INSTANCE = new DatosReferendumsSingleton();
	private JSONArray json_datos;
	private int value;
	
	private DatosReferendumsSingleton() {
		json_datos = new JSONArray();
	}
	
	public static DatosReferendumsSingleton getInstance() {
		return INSTANCE;
	}

	public JSONArray getJson_datos() {
		return json_datos;
	}

	public void setJson_datos(JSONArray json_referendums) {
		this.json_datos = json_referendums;
	}
	

}
