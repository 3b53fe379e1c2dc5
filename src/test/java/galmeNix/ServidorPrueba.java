/*
 * Base class for the integration tests. Before each test class it starts Jetty on a free port,
 * with the webapp and annotation scanning, points n38.constantes at a new temporary file and
 * writes two domains into it. The server is stopped after the class. Navegador keeps cookies per
 * host, sends them with each request, records every Set-Cookie and follows redirects through the
 * Dispatcher and the nodes.
 */
package galmeNix;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * La aplicación web (src/main/webapp con su web.xml, y las páginas JSP) en Jetty embebido, en un puerto libre,
 * con un fichero de constantes propio; y un navegador mínimo que guarda las cookies de cada servidor
 */
public abstract class ServidorPrueba {

	protected static final String LOGIN = "http://login.example/n38Login";
	protected static final String RETORNO = "http://localhost:1/fin";

	protected static Server servidor;
	protected static String dispatcher;
	private static File constantes;

	@BeforeClass
	public static void arrancar () throws Exception {
		// Port 0 lets the system pick a free port. The real port is read back after start, so
		// dispatcher is only known from then on.
		servidor = new Server (0);
		// Annotation scanning is added ahead of jetty-web.xml processing so that annotated
		// servlets are registered.
		Configuration.ClassList.setServerDefault (servidor).addBefore (JettyWebXmlConfiguration.class.getName (), AnnotationConfiguration.class.getName ());
		servidor.setHandler (new WebAppContext ("src/main/webapp", "/"));
		servidor.start ();
		dispatcher = "http://localhost:" + ((ServerConnector) servidor.getConnectors ()[0]).getLocalPort () + "/N38DispatcherGalmeNix";
		constantes = File.createTempFile ("N38ConstantesCS", ".properties");
		// The property is set before any request reaches the server, so the first load of the
		// constants reads this file.
		System.setProperty ("n38.constantes", constantes.getPath ());
		escribirConstantes ("127.0.0.1", nodo ("127.0.0.1"), "127.0.0.2", nodo ("127.0.0.2"));
	}

	@AfterClass
	public static void parar () throws Exception {
		servidor.stop ();
	}

	protected static String nodo (String servidor){
		return dispatcher.replace ("localhost", servidor).replace ("N38DispatcherGalmeNix", "N38NodoGalmeNix");
	}

	/**
	 * Escribe las constantes con los pares dominio, URL del nodo dados
	 */
	protected static void escribirConstantes (String... dominiosYNodos) throws IOException {
		StringBuilder nodos = new StringBuilder ();
		List<String> dominios = new ArrayList<String> ();
		// Arguments come in pairs, domain then node URL, and an odd count throws
		// ArrayIndexOutOfBoundsException. For ("a", "u") it writes n38UrlNodo.a=u and
		// n38Dominios=a.
		for (int i = 0; i < dominiosYNodos.length; i += 2){
			dominios.add (dominiosYNodos[i]);
			nodos.append ("n38UrlNodo.").append (dominiosYNodos[i]).append ('=').append (dominiosYNodos[i + 1]).append ('\n');
		}
		// n38UrlProxy is written empty, so the node redirects carry an empty n38UrlProxy.
		String texto = "n38UrlLogin=" + LOGIN + "\nn38UrlProxy=\nn38Dominios=" + String.join (",", dominios) + "\n" + nodos;
		Files.write (constantes.toPath (), texto.getBytes ("ISO-8859-1"));
	}

	protected static String codificar (String texto) throws IOException {
		return URLEncoder.encode (texto, "ISO-8859-1");
	}

	protected static HttpURLConnection abrir (String url) throws IOException {
		HttpURLConnection conexion = (HttpURLConnection) new URL (url).openConnection ();
		conexion.setInstanceFollowRedirects (false);
		return conexion;
	}

	/**
	 * Navegador con las cookies de cada servidor; empieza con las de login en localhost
	 */
	protected static class Navegador {

		/**
		 * Cookies are kept per host name in insertion order, and setCookies keeps every raw
		 * Set-Cookie header for checks on attributes such as Domain.
		 */
		final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>> ();
		final List<String> setCookies = new ArrayList<String> ();

		Navegador (String... cookiesLogin){
			for (int i = 0; i < cookiesLogin.length; i += 2){
				this.cookie ("localhost", cookiesLogin[i], cookiesLogin[i + 1]);
			}
		}

		void cookie (String servidor, String nombre, String valor){
			this.cookies.computeIfAbsent (servidor, s -> new LinkedHashMap<String, String> ()).put (nombre, valor);
		}

		/**
		 * GET de la url, o POST del cuerpo si lo hay
		 */
		HttpURLConnection pedir (String url, String cuerpo) throws IOException {
			HttpURLConnection conexion = abrir (url);
			String servidor = conexion.getURL ().getHost ();
			StringBuilder cabecera = new StringBuilder ();
			// Joins the stored cookies of the URL's host as name=value pairs, and sends an empty
			// Cookie header when there are none.
			this.cookies.getOrDefault (servidor, new HashMap<String, String> ()).forEach ((nombre, valor) -> cabecera.append (nombre).append ('=').append (valor).append ("; "));
			conexion.setRequestProperty ("Cookie", cabecera.toString ());
			if (cuerpo != null){
				conexion.setDoOutput (true);
				conexion.getOutputStream ().write (cuerpo.getBytes ("ISO-8859-1"));
			}
			// Reading the header fields sends the request. Each Set-Cookie is kept raw, and its
			// first name=value pair is stored for the host, replacing any cookie of the same name.
			for (String setCookie : conexion.getHeaderFields ().getOrDefault ("Set-Cookie", new ArrayList<String> ())){
				this.setCookies.add (setCookie);
				String par = setCookie.split (";")[0];
				this.cookie (servidor, par.substring (0, par.indexOf ('=')), par.substring (par.indexOf ('=') + 1));
			}
			return conexion;
		}

		/**
		 * Sigue las redirecciones mientras vayan al Dispatcher o a un nodo; devuelve las URL a las que redirigen
		 */
		List<String> seguir (String url) throws IOException {
			List<String> redirecciones = new ArrayList<String> ();
			do {
				url = this.pedir (url, null).getHeaderField ("Location");
				redirecciones.add (url);
			} while (new URL (url).getPath ().startsWith ("/N38"));
			return redirecciones;
		}
	}//Navegador

}//ServidorPrueba
