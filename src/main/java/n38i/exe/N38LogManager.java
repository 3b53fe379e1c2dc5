package n38i.exe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gestor de logs: cada log escribe una línea por llamada al final de su fichero
 */
public class N38LogManager {

	private static final String[] NIVELES = {"DEBUG", "INFO", "WARN", "ERROR"};
	private static final N38LogManager instancia = new N38LogManager ();

	/**
	 * Devuelve la instancia del gestor
	 */
	public static N38LogManager getInstancia (){
		return instancia;
	}

	/**
	 * Crea el log de nombre 'nombre' que escribe en 'fichero'
	 */
	public static N38InterfaceLog creaLog (final String nombre, final String fichero){
		// The level is used as an array index, so only 0 to 3 are valid and any other value throws
		// ArrayIndexOutOfBoundsException. A new SimpleDateFormat is built on each call because
		// that class is not thread-safe.
		return (nivel, mensaje) -> escribir (fichero, new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS").format (new Date ())
				+ " " + NIVELES[nivel] + " " + nombre + " - " + mensaje);
	}//creaLog

	/**
	 * Añade la línea al final del fichero
	 */
	private static synchronized void escribir (String fichero, String linea){
		// Synchronized so that lines from different threads don't interleave. The file is opened
		// in append mode and closed on every call. A failure only prints to stdout and is never
		// thrown.
		try (Writer salida = new OutputStreamWriter (new FileOutputStream (fichero, true), "UTF-8")){
			salida.write (linea + System.lineSeparator ());
		}catch (IOException ex){
			System.out.println ("No se puede escribir en el log "+fichero+" -> "+ex.getMessage ());
		}
	}//escribir

}//N38LogManager
