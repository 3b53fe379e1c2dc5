package galmeNix;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import n38i.exe.N38CodificadorHashParametros;
import n38i.exe.N38Constantes;
import n38i.exe.N38InformacionRedireccion;
import n38i.exe.N38InformacionRedirecciones;
import n38i.exe.N38InterfaceLog;
import n38i.exe.N38LogManager;
import n38i.exe.N38PingURL;
import n38i.exe.Request2;

import n38n.exe.N38GeneradorInfRedirecciones;
import n38n.exe.N38GestorConstantesCS;

/****************************************************************************************
 * Qué es
 * Esta clase es el servlet principal de la App Dispatcher. Es donde se va a realizar
 * el procesamiento de cada uno de los accesos de los usuarios
 *
 */
public class N38DispatcherGalmeNix extends N38UtilizadorProxy {

	//Variables privadas
	private N38GeneradorInfRedirecciones n38GeneradorInfRedirecciones = null;
	private N38GestorConstantesCS n38GestorConstantesCS = null;
	private N38LogManager logManager = null;
	private N38InterfaceLog log = null;

	/**
	 * Constructor
	 */
	public N38DispatcherGalmeNix (){
		// This is called in the constructor so the log exists before any init runs.
		inicializaLog ();
	}

	/**
	 * Inicia método
	 */
	public void init (ServletConfig config, HttpServletRequest request) throws ServletException {
		// super.init stores the config before the log is set up.
		super.init (config);

		inicializaLog ();
	}

	/**
	 * Inicia el log
	 */
	private void inicializaLog (){
		// The log is created only once per instance. Every entry point calls this first so log is
		// never null when used.
		if (this.log == null){
			this.n38GestorConstantesCS = N38GestorConstantesCS.getInstancia ();

			this.logManager = N38LogManager.getInstancia ();
			// The log is named after the runtime class, so a subclass gets its own log.
			this.log = logManager.creaLog (this.getClass ().getName (), N38Constantes.n38FicheroLog);//Cada log en un fichero
			this.log.getCat (1, "N38DispatcherGalmeNix.inicializaLog ()");
		}
	}//inicializaLog

	/**
	 * doGet.
	 * Método desde el que se toman todos los accesos del usuario al servlet
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.inicializaLog ();
		this.log.getCat (1, "N38DispatcherGalmeNix.doGet ()");

		//Obtenemos el generador e Inf. de Redirecciones
		this.n38GeneradorInfRedirecciones = N38GeneradorInfRedirecciones.getInstance ();

		//Comprobamos si se pueden cargar los parámetros de redirección
		if (!this.n38GeneradorInfRedirecciones.controlarParametrosInfRedirecciones (request, response)){//Devuelve false si no Puede cargar los parametros de Redireccion con exito
	        this.log.getCat (1, "N38DispatcherGalmeNix.doGet - Se redirecciona a App Login");

	        //Liberamos la posible informacion que tenga en sesion
	        liberarInformacionRedirecciones (request.getSession (true));
		}else{
			String n38Dominiorefresco = request.getParameter ("n38dominiorefresco");
			// Any value of n38dominiorefresco, even an empty one, refreshes the cache instead of
			// redirecting.
			if (n38Dominiorefresco!=null){
				response.getOutputStream ().println ("<FONT color=#0066ff size=4>&nbsp;&nbsp;&nbsp;"+this.n38GeneradorInfRedirecciones.refrescaCache ()+"</FONT>");
			}else{
				try{
					this.log.getCat (0, " ");
					this.log.getCat (0, "--------------doGet-----N38DispatcherGalmeNix-----------------------");
					this.log.getCat (0, request.getRemoteAddr ());
					this.log.getCat (0, " ");
	
					this.log.getCat (0, "URL del Dispatcher en él mismo -> "+request.getRequestURL ());
	
					//Obtenemos de la sesión actual la Información de Redireccion
					HttpSession session = request.getSession (true);
					N38InformacionRedirecciones n38InformacionRedirecciones = null;
	
					// The redirection data is cached in the session. The generator is asked only
					// when the session has none, and again after liberarInformacionRedirecciones
					// clears it.
					n38InformacionRedirecciones = (N38InformacionRedirecciones) session.getAttribute("N38InformacionRedirecciones");
					if (n38InformacionRedirecciones == null){
						this.log.getCat (0, "N38InformacionRedirecciones no estaba en sesión");
						
						//No se había obtenido Inf. Redirecciones. La obtiene del generador
						n38InformacionRedirecciones = this.n38GeneradorInfRedirecciones.getN38InformacionRedirecciones (request);
						this.log.getCat (0, "N38InformacionRedirecciones obtenido del generador");
						
						//La coge del Generador y la añadimos a la Sesión
						session.setAttribute("N38InformacionRedirecciones", n38InformacionRedirecciones);
					}
					
					String n38IdError = null;
					//Comprobamos si es en este caso el llamado con el parametro error en la URL
					n38IdError = request.getParameter("n38idError");
					if (n38IdError != null){
						System.out.println("ERROR -> "+n38IdError+" - RECIBIDO DEL NODO -> "+request.getParameter("nodo"));
					}
	
					if (session == null){
						dispathcError (request, response, "03");
					}else{
						activarNodoRedireccion (request, response);//Coger la ultima redirección del iterador y dispachar la URL
					}
				}catch (Exception ex){
					//Error grave
					this.log.getCat (3, "EXCEPCION EN - doGet - N38DispatcherGalmeNix");
					ex.printStackTrace ();
					// Error "02" means an exception during dispatch. "01" means no redirection
					// data in the session, and "03" means no session.
					dispathcError (request, response, "02");
				}
			}//if (n38dominiorefresco!=null)...else
		}//if...else
	}//Fin doGet ()


	/**
	 * Quitamos de la sesión la información de la redirección
	 * 
	 * @param sesionHttp
	 */
	private void liberarInformacionRedirecciones (HttpSession sesionHttp){
		this.inicializaLog ();
		this.log.getCat (0, "--------------N38DispatcherGalmeNix.liberarInformacionRedirecciones () -> sesionHttp.removeAttribute ('dminioDNSActual')--------------");		
		
		// Both keys are removed together. Without dminioDNSActual, the chain restarts from its
		// first node.
		sesionHttp.removeAttribute ("N38InformacionRedirecciones");
		sesionHttp.removeAttribute ("dminioDNSActual");
	}//liberarInformacionRedirecciones

	/**
	 * Método para activar el Siguiente Nodo de Redirección	
	 *  - Coger la ultima redirección del iterador y dispachar la URL y los Parámetros de la Información de Redireccion de la sesion
	 */
	private void activarNodoRedireccion (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		//Variables para procesar el Siguiente Nodo de Redirección
		String nodoRedireccion = null;
		N38InformacionRedirecciones n38InformacionRedirecciones = null;

		//Obtenemos la actual Información de Redireccion de la sesion
		HttpSession session = request.getSession (true);
		// This is read here because obtenerURLRedireccionSGSD needs it for the final redirect.
		n38InformacionRedirecciones = (N38InformacionRedirecciones)session.getAttribute ("N38InformacionRedirecciones");

		try{
			this.inicializaLog ();
			this.log.getCat (0, " ");
			this.log.getCat (0, "--------------N38DispatcherGalmeNix.activarNodoRedireccion ()-----------------------");
			this.log.getCat (0, request.getRemoteAddr ());
			this.log.getCat (0, " ");

			nodoRedireccion = this.obtenerNodoRedireccion (request, response);

			if (nodoRedireccion != null){
				this.log.getCat (0, "Siguiente Nodo -> "+nodoRedireccion);
				
				this.log.getCat (0, "this.isRedireccionFinal (request) -> "+this.isRedireccionFinal (request));
				this.log.getCat (0, "n38GeneradorInfRedirecciones.isRedirecccionSGSD (request) -> "+n38GeneradorInfRedirecciones.isRedirecccionSGSD (request));
				
				// Both conditions must hold. A final node outside SGSD takes the plain redirect
				// below.
				if (this.isRedireccionFinal (request) && this.n38GeneradorInfRedirecciones.isRedirecccionSGSD (request)){
					this.log.getCat (0, "Es redireccion Final");
					
					nodoRedireccion = this.n38GeneradorInfRedirecciones.obtenerURLRedireccionSGSD (request, n38InformacionRedirecciones, nodoRedireccion);
					this.log.getCat (0, "Se va a redirigir a -> "+nodoRedireccion);
					response.sendRedirect (nodoRedireccion);
					this.unSetRedireccionFinal (request);
				}else{
					//Redirige al siguiente nodo de redirección
					this.log.getCat (0, "Se va a redirigir a -> "+nodoRedireccion);
					response.sendRedirect (nodoRedireccion);
				}

			}
		}catch (Exception ex){
			//Error grave
			System.out.println ("EXCEPCION EN - N38DispatcherGalmeNix.activarNodoRedireccion ()");
			throw (ex);
		}
	}//Fin activarNodoRedireccion

	/**
	 * Si es el parámetro de Final de Redireccion lo quitamos
	 * 
	 * @param request
	 */
	private void unSetRedireccionFinal (HttpServletRequest request) {
		// This clears the flag set by setRedireccionFinal once the SGSD redirect has been sent.
		request.removeAttribute ("isRedireccionFinal");		
	}
	
	/**
	 * Crear y obtener el String con la URL donde debe redirigirse al usuario, dependiendo del estado del dominio
	 */
	private String obtenerNodoRedireccion (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		//Para redireccion
		String nodoRedireccion = null;

		try{
			this.inicializaLog ();
			this.log.getCat (0, " ");
			this.log.getCat (0, "--------------N38DispatcherGalmeNix.obtenerNodoRedireccion ()-----------------------");
			this.log.getCat (0, request.getRemoteAddr ());
			this.log.getCat (0, " ");

			HttpSession session = request.getSession (false);
			if (session == null){
				dispathcError (request, response, "03");
			}

			N38InformacionRedireccion n38InformacionRedireccion = null;
			N38InformacionRedirecciones n38InformacionRedirecciones = null;
			n38InformacionRedirecciones = (N38InformacionRedirecciones) session.getAttribute ("N38InformacionRedirecciones");//Obtiene información del login

			if (n38InformacionRedirecciones == null){
				dispathcError (request, response, "01");//Error porque la información está vacía
			}

			String dominioDNSActual = (String)session.getAttribute ("dminioDNSActual");
			String url = null;
			String idSesion = null;

			//Obtener el siguiente dominio y lo procesa
			n38InformacionRedireccion = n38InformacionRedirecciones.obtenerSiguienteRedireccion (dominioDNSActual);

			url = n38InformacionRedireccion.getUrlRedireccion ();
			String n38UrlProxy = n38InformacionRedirecciones.getUrlProxy ();

			// This loop walks the redirection chain until a node answers the ping. It ends on a
			// null or empty URL, on a reachable node (break), or on a failing final node (return).
			while ((url != null) && (!"".equals (url))){

				// The domain is stored before the ping. The next call to
				// obtenerSiguienteRedireccion, in this request or a later one, then continues
				// after this node.
				session.setAttribute ("dminioDNSActual", n38InformacionRedireccion.getDominioCookies ());

				//Comprobar si la url está viva
				this.log.getCat (0, "Va a comprobar si está activo -> "+url);
				
				//Si es la URL final le marcamos en el Request como final par procesar las cookies si vamos a Redirección SGSD
				if (n38InformacionRedireccion.getEsUrlFinal ()){
					// The flag is a request attribute, not a session one. It only affects
					// activarNodoRedireccion within this same request.
					this.setRedireccionFinal (request);
				}
				
				//Comprobamos si la URL del Nodo está activa, mutando la URL por el proxy
				if (!N38PingURL.isBizi (this.mutarURL (url, n38UrlProxy))){
	
					System.out.println ("No ha podido conectar con -> "+url+" - pasa a comprobar el siguiente");
					this.log.getCat (0, "No ha podido conectar con -> "+url+" - pasa a comprobar el siguiente");
					
					// A failing final node ends the chain. The bare return URL is sent back
					// without the n38id parameters, and the session data is dropped so the next
					// access starts over.
					if (n38InformacionRedireccion.getEsUrlFinal ()){//Va a accesar por la de redireccion y falla
						url = n38InformacionRedireccion.getUrlRetorno ();
						nodoRedireccion = url;
						this.liberarInformacionRedirecciones (session);
						this.log.getCat (0, "era URL final por lo que salta a la URL de retorno");
						//Se devuelve directamente la URL de retorno
						return nodoRedireccion;
					}else{
						//Si no es una URL final obtiene el siguiente nodo y le pregunta el siguiente bucle por su conexion
						n38InformacionRedireccion = n38InformacionRedirecciones.obtenerSiguienteRedireccion (n38InformacionRedireccion.getDominioCookies ());
						url = n38InformacionRedireccion.getUrlRedireccion ();
						this.log.getCat (0, "urlRedireccion  -> "+n38InformacionRedireccion.getUrlRedireccion ());
					}
	
				}else{
					
					//Podemos conectar con el Nodo de Redireccion
					this.log.getCat (0, "Ha podido conectar con -> "+url);
					
					//Se rellena la Información de URL Final
					if (n38InformacionRedireccion.getEsUrlFinal () && n38GeneradorInfRedirecciones.isRedirecccionSGSD (request)){
						this.log.getCat (0, "(getEsUrlFinal && isRedirecccionSGSD) -> evaluado como true");
						// For a reachable final node under SGSD, the return URL is replaced by the
						// SGSD URL with its parameters added.
						n38InformacionRedireccion.setUrlRetorno (n38GeneradorInfRedirecciones.anadirParametrosURLSGSD (n38InformacionRedirecciones.getUrlSGSD (), n38InformacionRedirecciones));
					}

					// doPost reads this attribute when the node calls back to fetch its data.
					session.setAttribute ("n38InformacionRedireccionActual", n38InformacionRedireccion);//Para procesar las cookies de vuelta			
					//Vamos a la proxima URL
					break;
				}

			}//Fin while (url != null)

			idSesion = session.getId ();
			// The session id, this dispatcher's URL and the proxy URL are each encoded separately
			// as ISO-8859-1, so a space becomes "+" and "&" becomes "%26". This keeps them from
			// splitting the query string that the node receives.
			nodoRedireccion = url + "?n38id=" + URLEncoder.encode (idSesion, "ISO-8859-1") + "&" + "n38UrlDispatcher=" + URLEncoder.encode (Request2.getRequestURL (request), "ISO-8859-1") + "&" + "n38UrlProxy=" + URLEncoder.encode (n38UrlProxy, "ISO-8859-1");
			this.log.getCat (0, "obtenerNodoRedireccion devuelve : nodoRedireccion  -> "+nodoRedireccion);

		}catch (Exception ex){
			//Error grave
			System.out.println ("EXCEPCION EN - N38DispatcherGalmeNix.obtenerNodoRedireccion ()");
			this.log.getCat (3, "EXCEPCION EN - N38DispatcherGalmeNix.obtenerNodoRedireccion ()");
			throw (ex);
		}

		return nodoRedireccion;
	}//Fin obtenerNodoRedireccion ()

	/**
	 * Método Post
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		N38InformacionRedireccion n38InformacionRedireccion = null;

		this.inicializaLog ();

		//Con metodo=get se pasa la llamada al metodo GET
		String metodo = request.getParameter ("metodo");

		String n38dominiorefresco = request.getParameter ("n38dominiorefresco");
		if (n38dominiorefresco==null){

		try{

			// With metodo=get, a POST is handled exactly like a GET.
			if ("get".equals (metodo)){
				this.log.getCat (0, "Recibe parámetro método = get => trapitxapu, llama al método get");
				this.doGet (request, response);
			}else{
				this.log.getCat (0, " ");
				this.log.getCat (0, "---------doPost-----N38DispatcherGalmeNix-----------------------");
				this.log.getCat (0, request.getRemoteAddr ());
				this.log.getCat (0, " ");

				String dominioProcesado = null;

				dominioProcesado = request.getParameter ("tipoNodo");
				if (dominioProcesado == null){
					this.log.getCat (0, "NO RECIBE dominioProcesado");
				}else{
					this.log.getCat (0, "tipoNodo -> "+dominioProcesado);
				}

				Enumeration headerNames = request.getHeaderNames ();
				String nombre = null;
				String valor = null;
				while (headerNames.hasMoreElements ()){
					nombre = (String) headerNames.nextElement ();
					// Header values are fetched through Request2.getCabeceraLog rather than
					// request.getHeader before being logged.
					valor = Request2.getCabeceraLog (request, nombre);
					this.log.getCat (0, "CABECERA -> "+nombre+" -> VALOR -> "+valor);
				}

				HttpSession session = request.getSession (false);
				if (session == null){
					this.log.getCat (0, "NO EXISTE SESION en - N38DispatcherGalmeNix.doPost () - ERROR");
					dispathcError (request, response, "03");
					return;
				}

				//Obtenemos la informacion de Redireccion para el nodo
				n38InformacionRedireccion = (N38InformacionRedireccion) session.getAttribute ("n38InformacionRedireccionActual");
				// Any tipoNodo other than "servlet", including a missing one, gets form-urlencoded
				// bytes. "servlet" nodes get a Java-serialized object, so they need a compatible
				// N38InformacionRedireccion class to read it.
				if (!"servlet".equals (dominioProcesado)){
					this.log.getCat (0, "Llamado desde un nodo que no es un Servlet");
					HashMap hashMap = n38InformacionRedireccion.hashMapInformacionRedireccion ();
		    		N38CodificadorHashParametros n38CodificadorHashParametros = new N38CodificadorHashParametros (hashMap);
		    		byte[] byteParametros = n38CodificadorHashParametros.obtenerParametrosCodificados ();

					OutputStream os = response.getOutputStream ();
					response.setContentType ("application/x-www-form-urlencoded");
					// The length is set from the encoded byte count before the body is written.
					response.setContentLength (byteParametros.length);
					os.write (byteParametros);
					os.flush ();
					os.close ();
					byteParametros = null;

				}else{
					this.log.getCat (0, "Envía la información al nodo");
					ObjectOutputStream output = new ObjectOutputStream (response.getOutputStream ());
					output.writeObject (n38InformacionRedireccion);
					output.flush ();
					output.close ();
		    	}

				//SE LIBERA LA INFORMACION EN EL NODO CUANDO SE HA GENERADO CORRECTAMENTE
				n38InformacionRedireccion.setGenerada (true);

				//Si estamos en un nodo URL final es porque se ha procesado en él y liberamos la información
				if (n38InformacionRedireccion.getEsUrlFinal ()){
					this.log.getCat (0, "Ha procesado la URL FINAL y va a liberar inf.");
					liberarInformacionRedirecciones (session);
				}
			}
		}catch (Exception ex){
			//Error grave: si hay información de redirección se envía de vuelta
			this.log.getCat (3, "EXCEPCION EN - doPost - N38DispatcherGalmeNix");
			// On failure with data in hand, a final node sends the user to its return URL.
			// Otherwise doGet runs again to look for the next node. With no data, nothing is
			// written.
			if (n38InformacionRedireccion != null){
				if (n38InformacionRedireccion.getEsUrlFinal ()){
					response.sendRedirect (n38InformacionRedireccion.getUrlRetorno ());
				}else{
					this.doGet (request, response);
				}
			}
		}
		}else{
			response.getOutputStream ().println ("<FONT color=#0066ff size=4>&nbsp;&nbsp;&nbsp;"+N38GeneradorInfRedirecciones.getInstance ().refrescaCache ()+"</FONT>");
		}
	}//Fin doPost

	//Redirige al error generado para el usuario
	private void dispathcError (HttpServletRequest request, HttpServletResponse response, String idError) throws ServletException, IOException {
		// This is a relative URL, resolved against the current request path.
		response.sendRedirect ("N38ErrorRedirecciones.jsp?" + "n38idError" +"="+ idError);
	}//dispathcError

	//Indica al request que está en la url final
	private void setRedireccionFinal (HttpServletRequest request){
		request.setAttribute ("isRedireccionFinal", "true");		
	}
	
	//Método para controlar si se está en la url final
	private boolean isRedireccionFinal (HttpServletRequest request){
		this.inicializaLog ();
		// A missing attribute yields false, because "true".equals(null) is false.
		boolean valDev = "true".equals (request.getAttribute ("isRedireccionFinal"));
		this.log.getCat (0, "isRedireccionFinal -> "+valDev);
		return valDev;		
		
	}
}//N38DispatcherGalmeNix
