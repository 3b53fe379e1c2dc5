/*
 * Checks that a POST of n38dominiorefresco to the Dispatcher rereads the constants file. It also
 * checks that a later propagation uses the new domain list and skips nodes that do not answer.
 */
package galmeNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * En su JVM: el refresco es lo primero que recibe el Dispatcher, y cambia los dominios
 */
public class N38DispatcherRefrescoTest extends ServidorPrueba {

	@Test
	public void refrescoPorPostUsaLosDominiosNuevosYSaltaLosNodosCaidos () throws Exception {
		String caido = "http://127.0.0.1:1/N38NodoGalmeNix";
		new Navegador ().pedir (nodo ("127.0.0.1") + "?ping=1", null).getResponseCode ();//Carga las constantes
		escribirConstantes ("127.0.0.3", caido, ".dominio.example", nodo ("127.0.0.1"), "127.0.0.4", caido);

		String respuesta = new Scanner (new Navegador ().pedir (dispatcher, "n38dominiorefresco=1").getInputStream (), "ISO-8859-1").useDelimiter ("\\A").next ();
		assertTrue (respuesta, respuesta.contains ("3 dominios cargados"));

		Navegador navegador = new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1");
		List<String> redirecciones = navegador.seguir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO));
		assertTrue (redirecciones.get (0), redirecciones.get (0).startsWith (nodo ("127.0.0.1")));
		assertTrue (navegador.setCookies.toString (), navegador.setCookies.contains ("n38UidSesion=u1; Path=/; Domain=.dominio.example"));
		assertEquals (Arrays.asList (redirecciones.get (0), dispatcher + "?N38NodoEstrellaOrigen=111", RETORNO), redirecciones);
	}

}
