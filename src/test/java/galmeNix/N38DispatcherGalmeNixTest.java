package galmeNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Scanner;

import n38i.exe.N38InformacionRedireccion;

import org.junit.Test;

public class N38DispatcherGalmeNixTest extends ServidorPrueba {

	@Test
	public void iniciaLaPropagacionEnElPrimerNodoConLaUrlDelDispatcherDeCadaPeticion () throws Exception {
		// Both host names reach the same server. The expected n38UrlDispatcher follows the host
		// actually used, while the first node is always the one for 127.0.0.1.
		for (String servidor : new String[] {"127.0.0.1", "localhost"}){
			Navegador navegador = new Navegador ();
			navegador.cookie (servidor, "n38UidSesion", "u1");
			navegador.cookie (servidor, "n38DominioUid", "d1");
			String urlDispatcher = dispatcher.replace ("localhost", servidor);
			HttpURLConnection conexion = navegador.pedir (urlDispatcher + "?n38UrlRetorno=" + codificar (RETORNO), null);

			assertEquals (302, conexion.getResponseCode ());
			String location = conexion.getHeaderField ("Location");
			assertTrue (location, location.startsWith (nodo ("127.0.0.1") + "?n38id="));
			// The URL ends with an empty n38UrlProxy because the test constants leave n38UrlProxy
			// blank.
			assertTrue (location, location.endsWith ("&n38UrlDispatcher=" + codificar (urlDispatcher) + "&n38UrlProxy="));
		}
	}

	@Test
	public void sinCookiesDeLoginOSinUrlRetornoVaAlLogin () throws Exception {
		assertEquals (LOGIN, new Navegador ().pedir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO), null).getHeaderField ("Location"));
		// The first request lacks the login cookies and the second lacks n38UrlRetorno; either one
		// is sent to n38UrlLogin.
		assertEquals (LOGIN, new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1").pedir (dispatcher, null).getHeaderField ("Location"));
	}

	@Test
	public void sirveAlNodoLaRedireccionActual () throws Exception {
		Navegador navegador = new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1", "n38Firma", "f1");
		// This GET starts the propagation, and the POSTs below reuse it through the session cookie
		// the Navegador keeps.
		navegador.pedir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO), null);

		HttpURLConnection conexion = navegador.pedir (dispatcher, "tipoNodo=servlet");
		N38InformacionRedireccion informacion = (N38InformacionRedireccion) new ObjectInputStream (conexion.getInputStream ()).readObject ();
		assertEquals ("127.0.0.1", informacion.getDominioCookies ());
		assertEquals ("f1", informacion.getCookieFirma ());
		assertEquals (dispatcher, informacion.getUrlRetorno ());

		conexion = navegador.pedir (dispatcher, "tipoNodo=php");
		assertEquals ("application/x-www-form-urlencoded", conexion.getContentType ());
		String parametros = new Scanner (conexion.getInputStream (), "ISO-8859-1").useDelimiter ("\\A").next ();
		for (String parametro : new String[] {"n38UidSesion=u1", "n38DominioUid=d1", "n38Firma=f1", "n38DominioCookies=127.0.0.1", "n38UrlRetorno=" + codificar (dispatcher)}){
			assertTrue (parametros, ("&" + parametros + "&").contains ("&" + parametro + "&"));
		}
	}

	@Test
	public void conSGSDTrasElNodoFinalVaAlSGSD () throws Exception {
		String sgsd = "http://localhost:1/sgsd";
		List<String> redirecciones = new Navegador ("n38UidSesion", "u1", "n38DominioUid", "d1")
				.seguir (dispatcher + "?n38UrlRetorno=" + codificar (RETORNO) + "&n38UrlSGSD=" + codificar (sgsd));

		assertEquals (4, redirecciones.size ());
		assertTrue (redirecciones.get (2), redirecciones.get (2).startsWith (nodo ("127.0.0.2")));
		assertTrue (redirecciones.get (2), redirecciones.get (2).endsWith ("&n38UrlSGSD=" + codificar (sgsd)));
		assertEquals (sgsd + "?n38UrlRetorno=" + codificar (RETORNO) + "&N38NodoEstrellaOrigen=111", redirecciones.get (3));
	}

}
