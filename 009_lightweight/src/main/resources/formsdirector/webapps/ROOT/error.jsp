<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %>
<html><head><title>Forms Director</title></head>
<body><p><%= request.getAttribute("errorMessage") %></p></body></html>
