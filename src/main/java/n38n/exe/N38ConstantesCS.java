package n38n.exe;

import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Constantes del fichero N38ConstantesCS.properties
 */
public class N38ConstantesCS {

	private Properties propiedades = null;

	/**
	 * Constructor
	 */
	public N38ConstantesCS (Properties propiedades){
		this.propiedades = propiedades;
	}

	/**
	 * true si n38UrlProxy no está vacío
	 */
	public boolean necesarioUtilizarProxy (){
		// A missing or blank n38UrlProxy means no proxy, because the getter trims the value and
		// defaults to "".
		return !"".equals (this.getN38UrlProxy ());
	}

	/**
	 * URL del proxy ("" si no hay)
	 */
	public String getN38UrlProxy (){
		return this.propiedades.getProperty ("n38UrlProxy", "").trim ();
	}

	/**
	 * URL de la aplicación de login
	 */
	public String getN38UrlLogin (){
		return this.propiedades.getProperty ("n38UrlLogin");
	}

	/**
	 * Dominios de cookies de n38Dominios en orden, cada uno con la URL de su nodo (n38UrlNodo.<dominio>)
	 */
	public LinkedHashMap<String, String> getN38Dominios (){
		LinkedHashMap<String, String> dominios = new LinkedHashMap<String, String> ();
		// Blank entries are skipped, so "a, ,b" gives a and b. A domain with no
		// n38UrlNodo.<dominio> maps to null. A repeated domain keeps its first position.
		for (String dominio : this.propiedades.getProperty ("n38Dominios", "").split (",")){
			dominio = dominio.trim ();
			if (!"".equals (dominio)){
				dominios.put (dominio, this.propiedades.getProperty ("n38UrlNodo." + dominio));
			}
		}
		return dominios;
	}//getN38Dominios

}//N38ConstantesCS
