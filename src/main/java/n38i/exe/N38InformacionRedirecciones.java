package n38i.exe;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Redirecciones de una propagación, una por dominio de cookies y en orden
 */
public class N38InformacionRedirecciones implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<N38InformacionRedireccion> redirecciones = null;
	private String urlRetorno = null;
	private String urlSGSD = null;
	private String urlProxy = null;

	/**
	 * Constructor
	 */
	public N38InformacionRedirecciones (ArrayList<N38InformacionRedireccion> redirecciones, String urlRetorno, String urlSGSD, String urlProxy){
		this.redirecciones = redirecciones;
		this.urlRetorno = urlRetorno;
		this.urlSGSD = urlSGSD;
		this.urlProxy = urlProxy;
	}

	/**
	 * La primera redirección si dominioActual es null, si no la que sigue a la de ese dominio.
	 * Tras la última devuelve una redirección vacía
	 */
	public N38InformacionRedireccion obtenerSiguienteRedireccion (String dominioActual){
		int siguiente = 0;
		if (dominioActual != null){
			// The default is past the end of the list. An unknown domain therefore ends the
			// propagation with an empty redirection instead of starting it again.
			siguiente = this.redirecciones.size ();
			for (int i = 0; i < this.redirecciones.size (); i++){
				// Domains match by exact, case-sensitive equality, and the first match wins.
				if (dominioActual.equals (this.redirecciones.get (i).getDominioCookies ())){
					siguiente = i + 1;
					break;
				}
			}
		}
		// Example: with three redirections, null gives index 0, and the third domain gives index
		// 3, which is the empty redirection.
		return (siguiente < this.redirecciones.size ()) ? this.redirecciones.get (siguiente) : new N38InformacionRedireccion ();
	}//obtenerSiguienteRedireccion

	/**
	 * n38UrlRetorno con el que empezó la propagación
	 */
	public String getUrlRetorno (){
		return this.urlRetorno;
	}

	public String getUrlSGSD (){
		return this.urlSGSD;
	}

	/**
	 * URL del proxy ("" si no hay)
	 */
	public String getUrlProxy (){
		return this.urlProxy;
	}

}//N38InformacionRedirecciones
