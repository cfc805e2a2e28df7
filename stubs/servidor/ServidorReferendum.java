/*
 * Sustituto del servidor de referendums, que aquí no se puede tener.
 * Guarda en memoria los referendums y los votos y contesta a lo que la app llama:
 * getReferendums, create, vote y la gráfica de resultados de cada referendum.
 * Cada usuario ve en su lista los referendums que ha creado con su user_hash.
 * Escucha en 127.0.0.1; stubs/hosts apunta a esta máquina los nombres del servidor.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorReferendum {
	private static final String URL_GRAFICA = "http://referendum-server.example/Referendum/chart/";
	private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

	private static class Referendum {
		int id;
		String creador; // user_hash de quien lo creó
		String texto;
		long fin; // segundos Unix
		Map<Integer, String> respuestas = new LinkedHashMap<Integer, String>();
		Map<String, Integer> votos = new HashMap<String, Integer>(); // user_hash -> id de respuesta
	}

	private final HttpServer servidor;
	private final List<Referendum> referendums = new ArrayList<Referendum>();
	private int ultimoId = 0; // ids de referendums y respuestas, únicos y mayores que 0

	public ServidorReferendum(int puerto) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/Referendum/", this::atender);
		servidor.start();
	}

	public static void main(String[] args) throws IOException {
		new ServidorReferendum(80);
		System.out.println("Servidor de referendums en http://127.0.0.1:80/Referendum/");
	}

	public void parar() {
		servidor.stop(0);
	}

	public synchronized int crear(String creador, String pregunta, List<String> respuestas, long fin) {
		Referendum r = new Referendum();
		r.id = ++ultimoId;
		r.creador = creador;
		r.texto = pregunta;
		r.fin = fin;
		for(String respuesta : respuestas)
			r.respuestas.put(++ultimoId, respuesta);
		referendums.add(r);
		return r.id;
	}

	public synchronized JSONArray listar(String user_hash) throws JSONException {
		JSONArray lista = new JSONArray();
		for(Referendum r : referendums) {
			if(r.creador == null || !r.creador.equals(user_hash))
				continue;
			JSONArray respuestas = new JSONArray();
			for(Map.Entry<Integer, String> a : r.respuestas.entrySet())
				respuestas.put(new JSONObject().put("id", a.getKey()).put("text", a.getValue()));
			Integer mia = r.votos.get(user_hash);
			lista.put(new JSONObject().put("id", r.id).put("text", r.texto).put("answers", respuestas)
					.put("timestamp", r.fin).put("date_format", FORMATO.format(Instant.ofEpochSecond(r.fin)))
					.put("lapsed", terminado(r)).put("myanswer", mia == null ? 0 : mia)
					.put("votes", r.votos.size()).put("chart", URL_GRAFICA + r.id + "/"));
		}
		return lista;
	}

	private synchronized JSONObject votar(String user_hash, int id_ref, int id_ans) throws JSONException {
		Referendum r = buscar(id_ref);
		String error = "";
		if(r == null)
			error = "El referendum no existe";
		else if(terminado(r))
			error = "El referendum ha terminado";
		else if(!r.respuestas.containsKey(id_ans))
			error = "Elija una de las respuestas del referendum";
		else
			r.votos.put(user_hash, id_ans); // un voto nuevo sustituye al anterior
		return new JSONObject().put("result", error.isEmpty() ? "ok" : "error").put("message", error);
	}

	private synchronized String grafica(int id) {
		Referendum r = buscar(id);
		if(r == null)
			return null;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
				.append(escapar(r.texto)).append("</h3><table width=\"100%\">");
		for(Map.Entry<Integer, String> a : r.respuestas.entrySet()) {
			int votos = Collections.frequency(r.votos.values(), a.getKey());
			int ancho = r.votos.isEmpty() ? 0 : 100 * votos / r.votos.size();
			html.append("<tr><td>").append(escapar(a.getValue())).append("</td><td>").append(votos)
					.append("</td><td width=\"60%\"><div style=\"background:#1e5aa8;height:1em;width:")
					.append(ancho).append("%\"></div></td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	/**
	 * Crea el referendum del formulario de la app: la pregunta viene codificada en UTF-8,
	 * las respuestas en un JSONArray y el fin en un JSONObject en la hora local del servidor
	 */
	private boolean crearDesdeFormulario(Map<String, String> campos) {
		try {
			String pregunta = URLDecoder.decode(campos.getOrDefault("question", ""), StandardCharsets.UTF_8).trim();
			JSONArray json_respuestas = new JSONArray(String.valueOf(campos.get("answer")));
			JSONObject t = new JSONObject(String.valueOf(campos.get("timestamp")));
			long fin = LocalDateTime.of(t.getInt("year"), t.getInt("month"), t.getInt("day"), t.getInt("hour"), t.getInt("minute"))
					.atZone(ZoneId.systemDefault()).toEpochSecond();
			List<String> respuestas = new ArrayList<String>();
			for(int i = 0; i < json_respuestas.length(); ++i)
				respuestas.add(json_respuestas.getString(i));
			if(pregunta.isEmpty() || respuestas.size() < 2)
				return false;
			crear(campos.get("user_hash"), pregunta, respuestas, fin);
			return true;
		} catch (JSONException | DateTimeException | IllegalArgumentException e) {
			return false;
		}
	}

	private void atender(HttpExchange e) throws IOException {
		String ruta = e.getRequestURI().getPath();
		try {
			if(ruta.startsWith("/Referendum/chart/")) {
				String html = grafica(Integer.parseInt(ruta.replaceAll("\\D", "")));
				responder(e, html == null ? 404 : 200, "text/html", html == null ? "No existe" : html);
				return;
			}
			Map<String, String> campos = formulario(e);
			String respuesta;
			if(ruta.equals("/Referendum/getReferendums/"))
				respuesta = listar(campos.get("user_hash")).toString();
			else if(ruta.equals("/Referendum/create/"))
				respuesta = new JSONObject().put("result", crearDesdeFormulario(campos) ? "ok" : "no").toString();
			else if(ruta.equals("/Referendum/vote/"))
				respuesta = votar(campos.get("user_hash"), Integer.parseInt(campos.get("id_referendum")),
						Integer.parseInt(campos.get("id_answer"))).toString();
			else {
				responder(e, 404, "text/plain", "No existe");
				return;
			}
			responder(e, 200, "application/json", respuesta);
		} catch (JSONException | NumberFormatException ex) {
			responder(e, 400, "text/plain", "Peticion incorrecta");
		}
	}

	/** Lee el formulario con el juego de caracteres que nombra su Content-Type; si no nombra ninguno, ISO-8859-1 como HttpClient */
	private static Map<String, String> formulario(HttpExchange e) throws IOException {
		Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(String.valueOf(e.getRequestHeaders().getFirst("Content-Type")));
		Charset juego = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
		Map<String, String> campos = new HashMap<String, String>();
		for(String par : new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = par.split("=", 2);
			if(kv.length == 2)
				campos.put(URLDecoder.decode(kv[0], juego), URLDecoder.decode(kv[1], juego));
		}
		return campos;
	}

	private static void responder(HttpExchange e, int codigo, String tipo, String cuerpo) throws IOException {
		byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
		e.sendResponseHeaders(codigo, datos.length);
		e.getResponseBody().write(datos);
		e.close();
	}

	private Referendum buscar(int id) {
		for(Referendum r : referendums)
			if(r.id == id)
				return r;
		return null;
	}

	private static boolean terminado(Referendum r) {
		return r.fin <= System.currentTimeMillis() / 1000;
	}

	private static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;");
	}
}
