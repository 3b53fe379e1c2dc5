/*
 * Turns a map of parameters into a form body of key=value pairs joined by '&', each key and value
 * URL-encoded in ISO-8859-1, and returns that text as ISO-8859-1 bytes.
 */
package n38i.exe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Codifica una tabla de parámetros como k=v&k=v (URL-encoded en ISO-8859-1)
 */
public class N38CodificadorHashParametros {

	private HashMap<?, ?> parametros = null;

	/**
	 * Constructor
	 */
	public N38CodificadorHashParametros (HashMap<?, ?> parametros){
		this.parametros = parametros;
	}

	/**
	 * Bytes de los parámetros codificados
	 */
	public byte[] obtenerParametrosCodificados () throws UnsupportedEncodingException {
		StringBuilder codificados = new StringBuilder ();
		for (Map.Entry<?, ?> parametro : this.parametros.entrySet ()){
			// The '&' goes before every pair but the first, so an empty map gives an empty array.
			// Pairs follow the map's iteration order, and a null key or value is encoded as the
			// text null.
			if (codificados.length () > 0){
				codificados.append ('&');
			}
			codificados.append (URLEncoder.encode (String.valueOf (parametro.getKey ()), "ISO-8859-1"))
				.append ('=').append (URLEncoder.encode (String.valueOf (parametro.getValue ()), "ISO-8859-1"));
		}
		return codificados.toString ().getBytes ("ISO-8859-1");
	}//obtenerParametrosCodificados

}//N38CodificadorHashParametros
