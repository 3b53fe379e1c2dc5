package galmeNix;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import n38i.exe.N38Constantes;
import n38i.exe.N38InformacionRedireccion;
import n38i.exe.N38InterfaceLog;
import n38i.exe.N38LogManager;
import n38i.exe.N38PostHttpUrlConnection;
import n38i.exe.Request2;

import n38n.exe.N38GestorConstantesCS;

/**
 * En este servlet se establecen en el cliente web las cookies de sesión
 * obtenidas del dispatcher y se redirecciona al cliente a la url de retorno.
 */
public class N38NodoGalmeNix extends N38UtilizadorProxy {

    /**
	 * Constructor
	 */
	public N38NodoGalmeNix() {
		super();
		// The superclass constructor has already loaded the shared proxy settings; the log is
		// created here, so later calls to inicializaLog normally find it set and do nothing.
		this.inicializaLog();
	} // Cierre public N38NodoGalmeNix()
	
	
	// ----------------------------------------------------------------------------
    //	Declaración de atributos de clase
	// ----------------------------------------------------------------------------
	
    String n38UrlNodo = null; 
	
	// Variables para log.
	private N38GestorConstantesCS n38GestorConstantesCS = null;
	private N38LogManager logManager = null;
	private N38InterfaceLog log = null;
	
	
	
	/**
	 * Permite que el usuario realice tareas de inicialización
	 * después de que el servlet se construya entero. Sirve para inicializar objetos o
	 * propiedades ligados al servlet.
	 * @param (config) Configuración del servlet de entrada.
	 * @param (request) Configuración del request de HTTP entrada.
	 */
	public void init(ServletConfig config,
			         HttpServletRequest request) throws ServletException {
		
		// This overload also takes the request, so the node URL can be fixed at start-up. Both
		// following calls are guarded, so repeating them in service has no effect.
		super.init (config);
		
		this.obtieneUrlPropia(request);

		this.inicializaLog();
		
	} // Cierre public void init(ServletConfig config)
	
	
	
	/**
	 * Obtiene la url propia del servlet
	 * @param request
	 */
	private void obtieneUrlPropia (HttpServletRequest request) {
		// Set only once per instance, from the first request that reaches here. Later requests for
		// another host or path keep that first URL, which is what the logs and the nodo parameter
		// of error redirects show.
		if (this.n38UrlNodo == null) {
			this.n38UrlNodo = Request2.getRequestURL(request);
		} // Cierre if (this.n38UrlNodo == null)
	}
	
	
	
	/**
	 * Inicializa el sistema de logs
	 */
	private void inicializaLog() {
		// Guarded so the log is created once. service, generarCookies and dispathcError call this
		// again so the field is never null when they use it.
		if (this.log == null) {
			// Obtiene las constantes y el gestor de logs
			this.n38GestorConstantesCS = N38GestorConstantesCS.getInstancia();
			this.logManager = N38LogManager.getInstancia();
			this.log =
				N38LogManager.creaLog(this.getClass().getName(),
									  N38Constantes.n38FicheroLog);
			
			this.log.getCat(1, 
					        "N38NodoGalmeNix.inicializaLog ()");
		} // Cierre if (this.log == null)
	} // Cierre private void inicializaLog ()
	
	
	
	/**
	 * Atiende la petición: solicita al dispatcher la información de redirección,
	 * genera las cookies y redirecciona al cliente.
	 */
	public void service (HttpServletRequest request,
			             HttpServletResponse response) throws ServletException, IOException {
		
		N38PostHttpUrlConnection 			n38PostHttpUrlConnection = null;
		N38InformacionRedireccion			n38InformacionRedireccion = null;

		try {
			
			this.inicializaLog();	

			// Se obtiene la url propia del servlet
			this.obtieneUrlPropia(request);


			this.log.getCat(0, " ");
			this.log.getCat(0, "--------------service-----N38NodoGalmeNix-----------------------");
			this.log.getCat(0, request.getRemoteAddr());
			this.log.getCat(0, " ");
			
			this.log.getCat(0, "------- inicio -----------" + Request2.getRequestURL(request));
			this.log.getCat(0, "Cabeceras en N38NodoGalmeNix.service ()");

			String headerName = null;
			String headerValue = null;
			Enumeration headerNames = request.getHeaderNames();
			while(headerNames.hasMoreElements()) {
				headerName = (String)headerNames.nextElement();
				// Header values are logged through Request2.getCabeceraLog rather than read
				// straight from the request.
				headerValue = Request2.getCabeceraLog(request, headerName);
				this.log.getCat(0, "CABECERA -> " + headerName + 
						                               " -> VALOR -> " + headerValue);
			} // Cierre while(headerNames.hasMoreElements())

			this.log.getCat(0, "URL Propia -> " + Request2.getRequestURL (request));
			this.log.getCat(0, "n38UrlNodo -> " + this.n38UrlNodo);

			this.log.getCat(0, "referer -> " + request.getHeader("referer"));
			this.log.getCat(0, "request.getParameter (n38UrlDispatcher) -> " +
					request.getParameter("n38UrlDispatcher"));

			this.log.getCat(0, "IP del cliente -> " + request.getRemoteAddr());
			this.log.getCat(0, "-------- fin ----------" + Request2.getRequestURL (request));
			
			// A ping only proves the node is reachable. Nothing is written to the response, no
			// dispatcher is contacted and no cookie is set.
			if (request.getParameter("ping") != null) {
				
				this.log.getCat(0, "Ping recibido por -> " + 
						                               this.n38UrlNodo);
				// Ha llegado hasta aquí. Sale del método.
				return;
				
			} // Cierre if (request.getParameter ("ping") != null)

			this.log.getCat(0, "Ping NO recibido por -> " + 
                                                   this.n38UrlNodo);
			this.log.getCat(0, "el cliente ha navegado hasta aquí");

			// Obtenemos el identificador de la sesión (n38id).
			String cookieSessionWLNodo = null;
			cookieSessionWLNodo = request.getParameter("n38id");
			// Only whether the session identifier arrived is logged, never its value.
			this.log.getCat(0, "cookieSessionWLNodo recibida " + (cookieSessionWLNodo != null ? "****" : null));
			
			// Without n38id there is nothing to hand to the dispatcher, so the client is sent back
			// with error code 10.
			if (cookieSessionWLNodo == null) {
				
				// dispatchError 10: La llamada no trae Cookie de sesión
				this.dispathcError (request, response, "10");
				return;
				
			} // Cierre if (cookieSessionWLNodo == null)

            String urlDispatcher = request.getParameter("n38UrlDispatcher");
            String urlProxy = request.getParameter ("n38UrlProxy");

            // A missing n38UrlDispatcher is only logged; the request still goes on to mutarURL and
            // the connection.
            if (urlDispatcher != null) {
				this.log.getCat(0, "urlDispatcher -> " + urlDispatcher);
			} else {
                System.out.println ("No ha recibido el parámetro urlDispatcher");
				this.log.getCat(0, "No ha recibido el parámetro urlDispatcher");
            } // Cierre else

            this.log.getCat(0, "urlProxy recibido -> " +
                                                   urlProxy);

			// The dispatcher URL is rewritten through the proxy when the configuration asks for
			// one; n38id travels with the connection.
			n38PostHttpUrlConnection =
							new N38PostHttpUrlConnection (this.mutarURL(urlDispatcher, urlProxy), 
                                                          cookieSessionWLNodo);

			if (n38PostHttpUrlConnection == null) {
				
				System.out.println("EN N38NodoGalmeNix.doGet () NO HA PODIDO OBTENER UNA N38PostHttpUrlConnection CON EL DISPATCHER");
				this.log.getCat(3, 
						        "EN -> " + this.n38UrlNodo + "  -- NO HA PODIDO OBTENER UNA N38PostHttpUrlConnection CON EL DISPATCHER");
				// Ha ocurrido algún problema al abrir la conexión.
				
				this.dispathcError(request, response, "11");
				return;
				
			} // Cierre if (n38PostHttpUrlConnection == null)
			
			
			// Envía los parámetros correspondientes. Si todo ha ido
			// bien, nos quedará un objeto N38InformacionRedireccion para poner las 
			// cookies y redireccionar al sitio correspondiente.
            // Le decimos qué tipo de nodo es.
            
			n38PostHttpUrlConnection.enviarString("tipoNodo=servlet");
		
			// Obtiene la respuesta para generar las cookies
			n38InformacionRedireccion = 
							(N38InformacionRedireccion) n38PostHttpUrlConnection.recibirObjeto();
			
			// The node type has been sent before the answer is read. A null answer closes the
			// connection before redirecting with error 12, so this path leaves no connection open.
			if (n38InformacionRedireccion == null) {
				
				// Cierra la conexión.
				if (!n38PostHttpUrlConnection.getConexionCerrada()) {
					n38PostHttpUrlConnection.cerrarConexionHttp();
				} // Cierre if (!n38PostHttpUrlConnection.getConexionCerrada())
				
				System.out.println("EN N38NodoGalmeNix.doGet () No ha podido obtener 'N38InformacionRedireccion' desde el dispatcher");
				this.log.getCat(3, 
				        "EN -> " + this.n38UrlNodo + "  -- No ha podido obtener 'N38InformacionRedireccion' desde el dispatcher");

				// Error al obtener información desde el Núcleo.
				this.dispathcError(request, response, "12");
				return;
				
			} // Cierre if (n38InformacionRedireccion == null)
				
			// Cierra la conexión.
			if (!n38PostHttpUrlConnection.getConexionCerrada()) {
				// Closed before the cookies and the redirect are written; getConexionCerrada
				// prevents closing twice.
				n38PostHttpUrlConnection.cerrarConexionHttp();
			} // Cierre if (!n38PostHttpUrlConnection.getConexionCerrada())
			
			this.log.getCat(0, 
			        "EN -> " + this.n38UrlNodo + "  -- después de cerrar la conexión con el Núcleo - cerrada ? -> " +
					n38PostHttpUrlConnection.getConexionCerrada());
				
			// Cookies must be added before sendRedirect commits the response, or they are not
			// sent.
			this.generarCookies(n38InformacionRedireccion, response);

			this.log.getCat(0, "EN -> " + this.n38UrlNodo + 
		                                           "  -- n38InformacionRedireccion.getUrlRetorno () -> " + 
		                                            n38InformacionRedireccion.getUrlRetorno());
			
			// Any failure from here on, including a null return URL or a ServletException from
			// generarCookies, ends in the catch below with error code 11.
			String urlRetorno = this.generarUrlRedireccionNodo(n38InformacionRedireccion.getUrlRetorno());

			this.log.getCat(0, "urlRetorno después de procesarla -> " + urlRetorno);

			// Redireccionar al cliente.
			response.sendRedirect(urlRetorno);

			return;
			
		} catch (Exception e) {
			
			System.out.println("EXCEPCION EN - service - N38NodoGalmeNix - > " + e.getMessage());
			this.log.getCat(3, 
							"EXCEPCION EN - service - N38NodoGalmeNix - > " + e.getMessage());
			
			e.printStackTrace();
			
			// Cierra la conexión.
			if (n38PostHttpUrlConnection != null && !n38PostHttpUrlConnection.getConexionCerrada()) {
				// The failure may come before the connection exists or after it was closed, so
				// only an existing, still open connection is closed.
				n38PostHttpUrlConnection.cerrarConexionHttp();
			} // Cierre if (!n38PostHttpUrlConnection.getConexionCerrada())
			
			// Error al obtener o procesar la información del dispatcher.
			this.dispathcError(request, response, "11");
			
		} // Cierre catch (Exception e)

	} // Cierre public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,java.io.IOException

	
	
	/**
	 * Añade a la url de retorno el parámetro que indica el nodo estrella de origen.
	 */
	private String generarUrlRedireccionNodo (String urlRetorno) {

		String urlRedireccionNodo = null;		

		// Fixed marker appended to every return URL, passed on unchanged.
		String parametros = "N38NodoEstrellaOrigen=111"; 

		if (urlRetorno.indexOf ("?") > 1) {

			urlRedireccionNodo = urlRetorno + "&" + parametros;
			
		} else {
			
			urlRedireccionNodo = urlRetorno + "?" + parametros;
			
		} // Cierre else
		
		return urlRedireccionNodo;
		
	} // Cierre private String generarUrlRedireccionNodo (String urlRetorno)
	

	/**
	 * Genera en la respuesta las cookies de sesión, de dominio y, si existe, de firma.
	 */
	private void generarCookies (N38InformacionRedireccion n38InformacionRedireccion,
			                     HttpServletResponse response) throws ServletException, IOException {
		
		try {
			
			this.inicializaLog();	

			this.log.getCat(0, " ");
			this.log.getCat(0, "--------------N38NodoGalmeNix.generarCookies ()-----------------------");
			this.log.getCat(0, " ");

			// Generamos las cookies.
			this.log.getCat(0, 
					                               "n38UidSesion -> " + 
									               (n38InformacionRedireccion.getCookieSesionUid() != null ? "****" : null));
			
			Cookie cookieSessionWLNodo = null;
			cookieSessionWLNodo = new Cookie("n38UidSesion", n38InformacionRedireccion.getCookieSesionUid());
			// A negative max age makes this a browser-session cookie, dropped when the browser
			// closes. Path "/" sends it to every path of the host.
			cookieSessionWLNodo.setMaxAge(-1);
			cookieSessionWLNodo.setPath("/");
			
			// The domain is set only when it starts with "."; otherwise the cookie stays tied to
			// this host. A null domain throws here and ends as a ServletException.
			if (n38InformacionRedireccion.getDominioCookies().startsWith(".")) {
				
				cookieSessionWLNodo.setDomain (n38InformacionRedireccion.getDominioCookies());
				
			} // Cierre if (n38InformacionRedireccion.getDominioCookies().startsWith("."))			
			
			response.addCookie(cookieSessionWLNodo);

			this.log.getCat(0, 
							"Dominio puesto a la cookie de sesion -> " + n38InformacionRedireccion.getDominioCookies() + 
							" - para -> " + this.n38UrlNodo);

			
			this.log.getCat(0, 
							"n38DominioUid -> " + 
							n38InformacionRedireccion.getCookieDominioUid());

			Cookie cookieDominioWLNodo = null;
			// The domain cookie is always added, with the same lifetime, path and domain rule as
			// the session cookie.
			cookieDominioWLNodo = new Cookie("n38DominioUid", n38InformacionRedireccion.getCookieDominioUid());
			cookieDominioWLNodo.setMaxAge(-1);
			cookieDominioWLNodo.setPath("/");
			
			if (n38InformacionRedireccion.getDominioCookies().startsWith(".")) {

				cookieDominioWLNodo.setDomain (n38InformacionRedireccion.getDominioCookies());

			} // Cierre if (n38InformacionRedireccion.getDominioCookies().startsWith("."))			

			response.addCookie(cookieDominioWLNodo);

			this.log.getCat(0, 
			                "Dominio puesto a la cookie de dominio -> " + n38InformacionRedireccion.getDominioCookies() + 
            				" - para -> " + this.n38UrlNodo);


			// The signature cookie is optional and is created only when the dispatcher supplied
			// one.
			if (n38InformacionRedireccion.getCookieFirma() != null) {
				
				this.log.getCat(0, 
						                               "n38Firma -> ****");
				
				Cookie cookieFirmaWLNodo = null;
				cookieFirmaWLNodo = new Cookie("n38Firma", n38InformacionRedireccion.getCookieFirma());
				cookieFirmaWLNodo.setMaxAge(-1);
				cookieFirmaWLNodo.setPath("/");
				
				if (n38InformacionRedireccion.getDominioCookies().startsWith(".")) {
					
					cookieFirmaWLNodo.setDomain (n38InformacionRedireccion.getDominioCookies());
					
				} // Cierre if (n38InformacionRedireccion.getDominioCookies().startsWith("."))

				response.addCookie(cookieFirmaWLNodo);
				
			} // Cierre if (n38InformacionRedireccion.getCookieFirma() != null)
			
			cookieSessionWLNodo = null;
			
		} catch (Exception e) {
			
			System.out.println("EXCEPCION EN - N38NodoGalmeNix.generarCookies () - > " + e.getMessage());
			this.log.getCat(3, 
					        "EXCEPCION EN - N38NodoGalmeNix.generarCookies () - > " + e.getMessage());
			
			e.printStackTrace();
			
			// Rethrown so that service's catch closes the connection and redirects with error code
			// 11 instead of going on to sendRedirect.
			throw new ServletException(e);
			
		} // Cierre catch (Exception e)

	} // Cierre private void generarCookies ()

	
	/**
	 * Redirecciona a la página de error, o al referer si existe, con el código de error.
	 * @param (request)
	 * @param (response)
	 * @param (n38id) Código de error.
	 * @throws ServletException
	 * @throws java.io.IOException
	 */
	private void dispathcError (HttpServletRequest request,
							    HttpServletResponse response,
								String n38id) throws ServletException, java.io.IOException {
		
		this.inicializaLog();	
		
		String urlRedireccion = null;
		// Here n38id is the error code, not the session identifier.
		String referer = request.getHeader ("referer");
		
		// Without a referer there is no caller to return to. The client goes to the error JSP
		// instead, resolved relative to the current request path.
		if (referer == null) {

			// La llamada ha venido sin header referer
			this.log.getCat(3, 
					"N38NodoGalmeNix.dispathcError () No puede encontrar el Dispatcher que lo ha invocado");

			// The code is always prefixed "11-". For n38id "10" the query is
			// "n38idError=11-10&nodo=" followed by n38UrlNodo.
			urlRedireccion = "N38ErrorRedirecciones.jsp?n38idError=11-" + n38id + "&" +
                                            "nodo=" + this.n38UrlNodo;  
			
			// Redireccionamos al jsp "N38ErrorRedirecciones.jsp".
			response.sendRedirect(urlRedireccion);
			return;
			
		} // Cierre if (referer == null)

		this.log.getCat(3,
				        "N38NodoGalmeNix.dispathcError () - referer -> " + referer);

		// Componemos la url de retorno a la página que ha llamado
		urlRedireccion = referer + (referer.indexOf("?") > 1 ? "&" : "?") + "n38idError=11-" + n38id + "&" +
		                               "nodo=" + this.n38UrlNodo; 		
		response.sendRedirect(urlRedireccion);
		
	} // Cierre private void dispathcError ()	
	
} // Cierre public class N38NodoGalmeNix
