# HMS Online settings
server.port=5099
wsdl.dirname=webapps/ROOT/WEB-INF/wsdl
hms.ws.httpauthentication.enabled=false
hms.ws.debug.log.enabled=false
