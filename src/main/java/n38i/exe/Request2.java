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

}//Request2
