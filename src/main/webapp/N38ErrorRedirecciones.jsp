<%@ page contentType="text/html; charset=UTF-8" %>
<%!
	// Escapa el texto recibido para mostrarlo en HTML
	String html (String texto) {
		return texto == null ? "" : texto.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;").replace ("\"", "&quot;");
	}
%>
<html>
<head><title>Error en las redirecciones</title></head>
<body>
<h3>Error en las redirecciones</h3>
<p>C&oacute;digo de error: <%= html (request.getParameter ("n38idError")) %></p>
<p>Nodo: <%= html (request.getParameter ("nodo")) %></p>
</body>
</html>
