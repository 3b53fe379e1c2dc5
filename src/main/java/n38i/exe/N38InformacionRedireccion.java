package n38i.exe;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Información de redirección de un dominio de cookies: el nodo al que se va,
 * la URL a la que vuelve el nodo y los valores de las cookies de login
 */
public class N38InformacionRedireccion implements Serializable {

	/**
	 * Instances are sent serialized and read back with ObjectInputStream. Keeping this id fixed
	 * lets both ends read each other's objects after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String urlRedireccion = null;
	private String dominioCookies = null;
	private boolean esUrlFinal = false;
	private String urlRetorno = null;
	private String cookieSesionUid = null;
	private String cookieDominioUid = null;
	private String cookieFirma = null;
	private boolean generada = false;

	/**
	 * Redirección vacía: no quedan nodos (getUrlRedireccion () devuelve null)
	 */
	public N38InformacionRedireccion (){
	}

	/**
	 * Constructor
	 */
	public N38InformacionRedireccion (String urlRedireccion, String dominioCookies, boolean esUrlFinal, String urlRetorno,
			String cookieSesionUid, String cookieDominioUid, String cookieFirma){
		this.urlRedireccion = urlRedireccion;
		this.dominioCookies = dominioCookies;
		this.esUrlFinal = esUrlFinal;
		this.urlRetorno = urlRetorno;
		this.cookieSesionUid = cookieSesionUid;
		this.cookieDominioUid = cookieDominioUid;
		this.cookieFirma = cookieFirma;
	}

	public String getUrlRedireccion (){
		return this.urlRedireccion;
	}

	public String getDominioCookies (){
		return this.dominioCookies;
	}

	public boolean getEsUrlFinal (){
		return this.esUrlFinal;
	}

	public String getUrlRetorno (){
		return this.urlRetorno;
	}

	public void setUrlRetorno (String urlRetorno){
		this.urlRetorno = urlRetorno;
	}

	public String getCookieSesionUid (){
		return this.cookieSesionUid;
	}

	public String getCookieDominioUid (){
		return this.cookieDominioUid;
	}

	public String getCookieFirma (){
		return this.cookieFirma;
	}

	public void setGenerada (boolean generada){
		this.generada = generada;
	}

	/**
	 * La información como parámetros, para los nodos que no son servlets
	 */
	public HashMap<String, String> hashMapInformacionRedireccion (){
		HashMap<String, String> hashMap = new HashMap<String, String> ();
		hashMap.put ("n38UidSesion", this.cookieSesionUid);
		hashMap.put ("n38DominioUid", this.cookieDominioUid);
		// n38Firma is left out when absent. The other four entries are always present, even with
		// null values, which N38CodificadorHashParametros writes as "null".
		if (this.cookieFirma != null){
			hashMap.put ("n38Firma", this.cookieFirma);
		}
		hashMap.put ("n38DominioCookies", this.dominioCookies);
		hashMap.put ("n38UrlRetorno", this.urlRetorno);
		return hashMap;
	}//hashMapInformacionRedireccion

}//N38InformacionRedireccion
