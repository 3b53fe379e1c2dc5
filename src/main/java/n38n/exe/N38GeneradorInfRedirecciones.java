package n38n.exe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import n38i.exe.N38InformacionRedireccion;
import n38i.exe.N38InformacionRedirecciones;
import n38i.exe.Request2;

/**
 * Genera la información de redirecciones de una propagación a partir de la caché de dominios
 */
public class N38GeneradorInfRedirecciones {

	/**
	 * Created when the class loads, which also reads the constants. If that read fails, class
	 * initialization fails.
	 */
	private static final N38GeneradorInfRedirecciones instancia = new N38GeneradorInfRedirecciones ();

	//Caché de dominios de cookies, en orden, con la URL de su nodo
	private volatile LinkedHashMap<String, String> dominios = N38GestorConstantesCS.getN38ConstantesCS ().getN38Dominios ();

	/**
	 * Devuelve la instancia del generador
	 */
	public static N38GeneradorInfRedirecciones getInstance (){
		return instancia;
	}

	/**
	 * true si la sesión ya tiene la información o la petición trae las cookies de login y n38UrlRetorno;
	 * si no, redirige a la aplicación de login y devuelve false
	 */
	public boolean controlarParametrosInfRedirecciones (HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession (false);
		// Passes with an existing session, or with both n38UidSesion and n38DominioUid cookies
		// plus the n38UrlRetorno parameter. n38Firma is optional.
		if ((session != null && session.getAttribute ("N38InformacionRedirecciones") != null)
				|| (obtenerCookie (request, "n38UidSesion") != null && obtenerCookie (request, "n38DominioUid") != null
					&& request.getParameter ("n38UrlRetorno") != null)){
			return true;
		}
		// The response is committed here. The caller must stop handling the request when this
		// returns false.
		response.sendRedirect (N38GestorConstantesCS.getN38ConstantesCS ().getN38UrlLogin ());
		return false;
	}//controlarParametrosInfRedirecciones

	/**
	 * Información de redirecciones de la petición: un nodo por dominio, el último es el final
	 */
	public N38InformacionRedirecciones getN38InformacionRedirecciones (HttpServletRequest request){
		// The reference is read once, so the whole loop uses one map even if refrescaCache
		// replaces it in the meantime.
		LinkedHashMap<String, String> dominios = this.dominios;
		String urlRetorno = request.getParameter ("n38UrlRetorno");
		String urlDispatcher = Request2.getRequestURL (request);
		String cookieSesionUid = obtenerCookie (request, "n38UidSesion");
		String cookieDominioUid = obtenerCookie (request, "n38DominioUid");
		String cookieFirma = obtenerCookie (request, "n38Firma");
		ArrayList<N38InformacionRedireccion> redirecciones = new ArrayList<N38InformacionRedireccion> ();

		for (Map.Entry<String, String> dominio : dominios.entrySet ()){
			// Only the last domain is final. Example: with two domains, the second gets true and
			// returns to n38UrlRetorno. With no domains the list stays empty.
			boolean esUrlFinal = (redirecciones.size () == dominios.size () - 1);
			//Los nodos vuelven al Dispatcher; el final, a n38UrlRetorno
			redirecciones.add (new N38InformacionRedireccion (dominio.getValue (), dominio.getKey (), esUrlFinal,
					esUrlFinal ? urlRetorno : urlDispatcher, cookieSesionUid, cookieDominioUid, cookieFirma));
		}
		// n38UrlSGSD is null when the request doesn't carry it.
		return new N38InformacionRedirecciones (redirecciones, urlRetorno, request.getParameter ("n38UrlSGSD"),
				N38GestorConstantesCS.getN38ConstantesCS ().getN38UrlProxy ());
	}//getN38InformacionRedirecciones

	/**
	 * Lee otra vez los dominios del fichero de constantes
	 */
	public String refrescaCache (){
		// The map is replaced as a whole, never changed in place. The new read is not stored in
		// N38GestorConstantesCS, so login and proxy keep the values loaded first.
		this.dominios = N38GestorConstantesCS.leerN38ConstantesCS ().getN38Dominios ();
		return "Cache de dominios refrescada: " + this.dominios.size () + " dominios cargados";
	}//refrescaCache

	/**
	 * true si la información de la sesión tiene URL del SGSD
	 */
	public boolean isRedirecccionSGSD (HttpServletRequest request){
		HttpSession session = request.getSession (false);
		N38InformacionRedirecciones informacion = (session == null) ? null
				: (N38InformacionRedirecciones) session.getAttribute ("N38InformacionRedirecciones");
		// An empty URL counts as having no SGSD.
		return informacion != null && informacion.getUrlSGSD () != null && !"".equals (informacion.getUrlSGSD ());
	}//isRedirecccionSGSD

	/**
	 * URL del SGSD con el n38UrlRetorno de la propagación
	 */
	public String anadirParametrosURLSGSD (String urlSGSD, N38InformacionRedirecciones informacion) throws UnsupportedEncodingException {
		return anadirParametro (urlSGSD, "n38UrlRetorno", informacion.getUrlRetorno ());
	}

	/**
	 * URL del nodo final con la URL del SGSD
	 */
	public String obtenerURLRedireccionSGSD (HttpServletRequest request, N38InformacionRedirecciones informacion, String nodoRedireccion) throws UnsupportedEncodingException {
		return anadirParametro (nodoRedireccion, "n38UrlSGSD", informacion.getUrlSGSD ());
	}

	private static String anadirParametro (String url, String nombre, String valor) throws UnsupportedEncodingException {
		// Only the value is encoded. The url and the name are used as given.
		return url + ((url.indexOf ('?') < 0) ? "?" : "&") + nombre + "=" + URLEncoder.encode (valor, "ISO-8859-1");
	}

	private static String obtenerCookie (HttpServletRequest request, String nombre){
		// getCookies is null when the request has no cookies. The first cookie with the given name
		// wins.
		if (request.getCookies () != null){
			for (Cookie cookie : request.getCookies ()){
				if (nombre.equals (cookie.getName ())){
					return cookie.getValue ();
				}
			}
		}
		return null;
	}//obtenerCookie

}//N38GeneradorInfRedirecciones
