package n38i.exe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST a una URL dentro de la sesión JSESSIONID dada (la del Dispatcher)
 */
public class N38PostHttpUrlConnection {

	private HttpURLConnection conexion = null;
	private boolean conexionCerrada = false;

	/**
	 * Abre la conexión POST a url con la cookie JSESSIONID=cookieSesion
	 */
	public N38PostHttpUrlConnection (String url, String cookieSesion) throws IOException {
		this.conexion = (HttpURLConnection) new URL (url).openConnection ();
		this.conexion.setRequestMethod ("POST");
		this.conexion.setDoOutput (true);
		this.conexion.setInstanceFollowRedirects (false);
		// Sending the Dispatcher's JSESSIONID makes the POST run inside that same servlet session.
		this.conexion.setRequestProperty ("Cookie", "JSESSIONID=" + cookieSesion);
		this.conexion.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
	}

	/**
	 * Envía el cuerpo del formulario
	 */
	public void enviarString (String cadena) throws IOException {
		try (OutputStream salida = this.conexion.getOutputStream ()){
			// The body must already be URL-encoded. Characters outside ISO-8859-1 are replaced
			// during encoding.
			salida.write (cadena.getBytes ("ISO-8859-1"));
		}
	}//enviarString

	/**
	 * Lee la respuesta como objeto serializado; null si no lo es
	 */
	public Object recibirObjeto (){
		// A read failure and a body that is not a serialized object both return null, the same
		// value as a serialized null.
		try (ObjectInputStream entrada = new ObjectInputStream (this.conexion.getInputStream ())){
			return entrada.readObject ();
		}catch (IOException | ClassNotFoundException ex){
			return null;
		}
	}//recibirObjeto

	public boolean getConexionCerrada (){
		return this.conexionCerrada;
	}

	public void cerrarConexionHttp (){
		this.conexion.disconnect ();
		// getConexionCerrada reports true only after this call.
		this.conexionCerrada = true;
	}

}//N38PostHttpUrlConnection
