package n38i.exe;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Comprueba si un nodo está activo
 */
public class N38PingURL {

	//Milisegundos que se espera al nodo
	private static final int TIEMPO_ESPERA = 5000;

	/**
	 * GET de la url con el parámetro ping: true si responde HTTP 200
	 */
	public static boolean isBizi (String url){
		try{
			// ping is added as one more query parameter when the URL already has a query.
			HttpURLConnection conexion = (HttpURLConnection) new URL (url + (url.indexOf ('?') < 0 ? "?" : "&") + "ping=1").openConnection ();
			conexion.setConnectTimeout (TIEMPO_ESPERA);
			conexion.setReadTimeout (TIEMPO_ESPERA);
			// A redirect counts as inactive, because only a direct HTTP 200 is accepted.
			conexion.setInstanceFollowRedirects (false);
			try{
				return conexion.getResponseCode () == HttpURLConnection.HTTP_OK;
			}finally{
				conexion.disconnect ();
			}
		}catch (IOException ex){
			// A malformed URL, a refused connection or a timeout all report the node as inactive.
			return false;
		}
	}//isBizi

}//N38PingURL
