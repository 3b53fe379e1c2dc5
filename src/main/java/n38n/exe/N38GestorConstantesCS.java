package n38n.exe;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Carga una vez las constantes: el fichero que nombra la propiedad del sistema n38.constantes
 * o, si no la hay, el recurso N38ConstantesCS.properties del classpath
 */
public class N38GestorConstantesCS {

	private static N38GestorConstantesCS instancia = null;
	private static N38ConstantesCS n38ConstantesCS = null;

	/**
	 * Devuelve la instancia del gestor, cargando las constantes la primera vez
	 */
	public static synchronized N38GestorConstantesCS getInstancia (){
		// The load runs under the class lock, so the file is read once even when the first calls
		// are concurrent.
		if (instancia == null){
			n38ConstantesCS = leerN38ConstantesCS ();
			instancia = new N38GestorConstantesCS ();
		}
		return instancia;
	}

	/**
	 * Constantes cargadas
	 */
	public static N38ConstantesCS getN38ConstantesCS (){
		getInstancia ();
		return n38ConstantesCS;
	}

	/**
	 * Lee de nuevo el fichero de constantes
	 */
	public static N38ConstantesCS leerN38ConstantesCS (){
		// The system property is read on every call, so a path set later applies to the next read.
		String fichero = System.getProperty ("n38.constantes");
		Properties propiedades = new Properties ();
		try (InputStream entrada = (fichero != null) ? new FileInputStream (fichero)
				: N38GestorConstantesCS.class.getResourceAsStream ("/N38ConstantesCS.properties")){
			propiedades.load (entrada);
		}catch (IOException ex){
			// The failure is thrown as an unchecked exception. The message shows null when the
			// classpath resource was being read.
			throw new IllegalStateException ("No se pueden leer las constantes de " + fichero, ex);
		}
		return new N38ConstantesCS (propiedades);
	}//leerN38ConstantesCS

}//N38GestorConstantesCS
