package n38i.exe;

/**
 * Log de una clase
 */
public interface N38InterfaceLog {

	/**
	 * Escribe un mensaje en el log
	 * @param nivel 0 debug, 1 info, 2 warning, 3 error
	 */
	void getCat (int nivel, String mensaje);

}//N38InterfaceLog
