/*
 * Exercises the node servlet both directly and through the Dispatcher. The tests cover its answer
 * to a ping and what that leaves in the log file, and the cookies it sets before returning to the
 * Dispatcher. They also cover the error redirects when there is no n38id, when the Dispatcher
 * cannot be reached or when the id is unknown, and a full propagation ending at n38UrlRetorno.
 */
package galmeNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.TreeMap;

import n38i.exe.N38Constantes;

import org.junit.Test;

public class N38NodoGalmeNixTest extends ServidorPrueba {

	@Test
	public void respondeAlPingSinEscribirEnElLogLasCredenciales () throws Exception {
		HttpURLConnection conexion = abrir (nodo ("127.0.0.1") + "?ping=1");
		conexion.setRequestProperty ("Cookie", "n38UidSesion=uidDelLog");
		conexion.setRequestProperty ("Authorization", "Basic claveDelLog");
		assertEquals (200, conexion.getResponseCode ());
		assertNull (conexion.getHeaderField ("Location"));
		assertNull (conexion.getHeaderField ("Set-Cookie"));
		// The log is the file N38Constantes names, relative to the working directory. It must show
		// the Cookie header masked, as Request2.getCabeceraLog does for Cookie and any header
		// ending in Authorization.
		String log = new String (Files.readAllBytes (Paths.get (N38Constantes.n38FicheroLog)), "UTF-8");
		assertTrue (log.contains ("CABECERA -> Cookie -> VALOR -> ****"));
		assertFalse (log.contains ("uidDelLog") || log.contains ("claveDelLog"));
	}

	@Test
	public void poneLasCookiesYVuelveAlDispatcher () throws Exception {
		Navegador navegador = new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1", "n38Firma", "f1");
		String urlNodo = navegador.pedir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO), null).getHeaderField ("Location");

		HttpURLConnection conexion = navegador.pedir (urlNodo, null);
		assertEquals (302, conexion.getResponseCode ());
		// The node goes back to the Dispatcher with N38NodoEstrellaOrigen=111 and sets each login
		// cookie with Path=/ and no Domain attribute.
		assertEquals (dispatcher + "?N38NodoEstrellaOrigen=111", conexion.getHeaderField ("Location"));
		assertEquals (new HashSet<String> (Arrays.asList ("n38UidSesion=u1; Path=/", "n38DominioUid=d1; Path=/", "n38Firma=f1; Path=/")),
				new HashSet<String> (conexion.getHeaderFields ().get ("Set-Cookie")));
	}

	@Test
	public void sinN38idSinDispatcherOConUnaSesionQueNoExisteRedirigeConElError () throws Exception {
		String pagina = nodo ("127.0.0.1").replace ("N38NodoGalmeNix", "N38ErrorRedirecciones.jsp");
		// Error codes checked: 11-10 with no n38id, 11-11 when the Dispatcher in n38UrlDispatcher
		// is on a port that does not answer, and 11-12 for an n38id the Dispatcher does not know.
		String error = "?n38idError=11-10&nodo=" + nodo ("127.0.0.1");
		String location = abrir (nodo ("127.0.0.1")).getHeaderField ("Location");
		assertEquals (pagina + error, location);
		assertTrue (new Scanner (abrir (location).getInputStream (), "UTF-8").useDelimiter ("\\A").next ().contains ("11-10"));

		HttpURLConnection conexion = abrir (nodo ("127.0.0.1"));
		conexion.setRequestProperty ("Referer", "http://localhost:1/origen");
		// With a Referer header, the error goes back to that page instead of to
		// N38ErrorRedirecciones.jsp.
		assertEquals ("http://localhost:1/origen" + error, conexion.getHeaderField ("Location"));

		location = abrir (nodo ("127.0.0.1") + "?n38id=noExiste&n38UrlDispatcher=" + codificar (dispatcher) + "&n38UrlProxy=").getHeaderField ("Location");
		assertEquals (pagina + error.replace ("11-10", "11-12"), location);

		location = abrir (nodo ("127.0.0.1") + "?n38id=x&n38UrlDispatcher=" + codificar ("http://127.0.0.1:1/N38DispatcherGalmeNix") + "&n38UrlProxy=").getHeaderField ("Location");
		assertEquals (pagina + error.replace ("11-10", "11-11"), location);
	}

	@Test
	public void propagacionCompletaHastaN38UrlRetorno () throws Exception {
		Navegador navegador = new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1", "n38Firma", "f1");
		assertEquals (RETORNO + "?N38NodoEstrellaOrigen=111", navegador.seguir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO)).get (3));

		for (String servidor : new String[] {"127.0.0.1", "127.0.0.2"}){
			// The node of each domain has left the three login cookies in the Navegador's jar for
			// its own host.
			assertEquals (servidor, "{n38DominioUid=d1, n38Firma=f1, n38UidSesion=u1}", new TreeMap<String, String> (navegador.cookies.get (servidor)).toString ());
		}
	}

}
