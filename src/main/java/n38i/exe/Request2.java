package n38i.exe;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilidades sobre la petición HTTP
 */
public class Request2 {

	/**
	 * URL completa de la petición (protocolo, servidor, puerto y ruta)
	 */
	public static String getRequestURL (HttpServletRequest request){
		return request.getRequestURL ().toString ();
	}

	/**
	 * Valor de la cabecera para el log: "****" en las que llevan credenciales (Cookie, *Authorization)
	 */
	public static String getCabeceraLog (HttpServletRequest request, String nombre){
		// Names are compared case-insensitively, so Proxy-Authorization is masked too. A null name
		// throws NullPointerException.
		return ("cookie".equalsIgnoreCase (nombre) || nombre.toLowerCase ().endsWith ("authorization")) ? "****" : request.getHeader (nombre);
	}

}//Request2
