package galmeNix;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;

import n38i.exe.N38Constantes;
import n38i.exe.N38InterfaceLog;
import n38i.exe.N38LogManager;

import n38n.exe.N38GestorConstantesCS;

/**
 * Base servlet that reads once, from the shared constants, whether dispatcher URLs must pass
 * through a proxy, and rewrites them when so.
 */
public class N38UtilizadorProxy extends HttpServlet
{

    // Objetos para el manejo de logs
    private N38GestorConstantesCS n38GestorConstantesCS = null;
    private N38LogManager logManager = null;
    private N38InterfaceLog log = null;
    /**
     * These are static, so the decision and the configured proxy URL are shared by every instance.
     * cargarConstantes assigns them through this, but still sets the class fields.
     */
    private static boolean utilizarProxy = false;
    private static boolean utilizacionProxyCalculada = false;
    private static String urlProxyConstantes = null;


    /**
     * Constructor
     */
    public N38UtilizadorProxy()
    {
        super();

        // Constants are read only by the first instance built; later changes to them are not seen
        // by this class.
        if (utilizacionProxyCalculada == false)
        {
            cargarConstantes();
        } // Cierre if (utilizacionProxyCalculada == false)
    } // Cierre public N38UtilizadorProxy()



    /**
     * Cargar las constantes requeridas por la clase.
     */
    private void cargarConstantes()
    {
        this.n38GestorConstantesCS = N38GestorConstantesCS.getInstancia();

        if (N38GestorConstantesCS.getN38ConstantesCS().necesarioUtilizarProxy())
        {
            this.urlProxyConstantes =
                N38GestorConstantesCS.getN38ConstantesCS().getN38UrlProxy();
            this.utilizarProxy = true;
        } // Cierre if (N38GestorConstantesCS....necesarioUtilizarProxy())

        this.utilizacionProxyCalculada = true;

    } // Cierre private void cargarConstantes()



    /** 
     * Inicializa el sistema de logs
     */
    private void inicializaLog()
    {
        if (this.log == null)
        {
            // Obtiene las constantes y el gestor de logs
            this.n38GestorConstantesCS = N38GestorConstantesCS.getInstancia();
            this.logManager = N38LogManager.getInstancia();
            this.log =
                N38LogManager.creaLog(this.getClass().getName(),
                                      N38Constantes.n38FicheroLog);

            this.log.getCat(1,
                            "N38UtilizadorProxy.inicializaLog ()");
        } // Cierre if (this.log == null)
    } // Cierre private void inicializaLog ()



    /**
     * Si es necesario utilizar proxy, reescribe la url para que pase por él.
     * @throws MalformedURLException si la url no es válida
     */
    public String mutarURL (String url,
                          String urlProxy) throws MalformedURLException
    {
        String protocolo = null;
        StringBuffer urlMutada = null;
        int indiceDe = 0;

        // Without a configured proxy the URL is returned untouched and the log is not created.
        if (this.utilizarProxy)
        {
            this.inicializaLog();

            // A configured proxy URL takes precedence over the urlProxy argument, which service
            // takes from the n38UrlProxy request parameter.
            if (this.urlProxyConstantes != null)
            {
                urlProxy = this.urlProxyConstantes;
            } // Cierre if (this.urlProxyConstantes != null)

            // With no proxy URL from either source, the URL is returned unchanged.
            if (urlProxy == null)
            {
                return url;
            } // Cierre if (urlProxy == null)
            
            // The URL is parsed only to read its protocol; one that does not parse throws
            // MalformedURLException to the caller.
            URL urlEjemplo = new URL (url);
            protocolo = urlEjemplo.getProtocol();
            
            this.log.getCat(0, "urlProxy -> " +
                                                   urlProxy);
            this.log.getCat(0, "urlMutante -> " +
                    url);
            this.log.getCat(0, "protocolo -> " +
                    protocolo);
            
            // Longitud del protocolo más "://"
            indiceDe = protocolo.length() + 3;
            urlMutada = new StringBuffer(url);
            
            urlMutada.delete(0,
                       indiceDe);
            
            urlMutada.insert(0,
                       urlProxy + 
                       (urlProxy.endsWith("/") ? "" : "/") + 
                       protocolo + 
                       "/");
            
            this.log.getCat(0, "urlMutada -> " + 
                                                   urlMutada.toString());

            url = urlMutada.toString();

        } // Cierre if (this.utilizarProxy)


        return url;

    } // Cierre public String mutarURL (String url, String urlProxy)



    /**
     * Método main para hacer pruebas
     */
    public static void main(String[] args)
    {
        try
        {
            String urlProxyPROP = "http://proxy.servicios.example/proxy/";
            String urlConsumidoraPROP = "http://nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix";
            String urlConsumidoraSSLPROP = "https://nodo.servidor.example:8082/n38nWar/N38NodoGalmeNix";

            // The results are not kept. The rewrite shows only in the log, and only when the
            // configuration enables the proxy.
            N38UtilizadorProxy n38UtilizadorProxy = new N38UtilizadorProxy();

            n38UtilizadorProxy.mutarURL(urlConsumidoraPROP, urlProxyPROP);
            n38UtilizadorProxy.mutarURL(urlConsumidoraSSLPROP, urlProxyPROP);
        } // Cierre try
        catch (Exception e)
        {
            e.printStackTrace();
        } // Cierre catch

    } // Cierre public static void main(String[] args)


} // Cierre public class N38UtilizadorProxy
