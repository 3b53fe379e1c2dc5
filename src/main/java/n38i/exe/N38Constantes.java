package n38i.exe;

/**
 * Constantes comunes de los servlets
 */
public class N38Constantes {

	//Nombre del fichero de log, relativo al directorio de trabajo
	public static final String n38FicheroLog = "n38GalmeNix.log";

}//N38Constantes
