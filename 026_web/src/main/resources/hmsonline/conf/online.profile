# HMS Online settings
server.port=5099
wsdl.dirname=webapps/ROOT/WEB-INF/wsdl
hms.ws.httpauthentication.enabled=false
hms.ws.debug.log.enabled=false
# HTTPS connector through the SSL plug-in: its key is the GRA signature key of this user (mailbox)
#server.secure.port=5443
#fileServer.secure.keyStoreUser=
#fileServer.secure.keyStorePass=
#fileServer.secure.clientAuth=false
