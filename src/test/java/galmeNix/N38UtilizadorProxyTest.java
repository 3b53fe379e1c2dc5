/*
 * Checks that mutarURL, with n38UrlProxy set in a temporary constants file, turns a node URL into
 * the proxy URL followed by the scheme, a slash and the rest of the URL after "://". This holds
 * for http and https alike.
 */
package galmeNix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class N38UtilizadorProxyTest {

	@Test
	public void mutarURLPasaPorElProxyDeLasConstantes () throws Exception {
		File constantes = File.createTempFile ("N38ConstantesCS", ".properties");
		Files.write (constantes.toPath (), "n38UrlProxy=http://proxy.servicios.example/proxy/\n".getBytes ("ISO-8859-1"));
		// N38GestorConstantesCS keeps the first constants it reads, so this property only takes
		// effect if nothing earlier in the JVM has loaded them.
		System.setProperty ("n38.constantes", constantes.getPath ());

		N38UtilizadorProxy n38UtilizadorProxy = new N38UtilizadorProxy ();
		assertEquals ("http://proxy.servicios.example/proxy/http/nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix",
				n38UtilizadorProxy.mutarURL ("http://nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix", null));
		assertEquals ("http://proxy.servicios.example/proxy/https/nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix",
				n38UtilizadorProxy.mutarURL ("https://nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix", null));
	}

}
