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
# HealthPAC responses: their WS-Security signature is checked; decrypted when encrypted
hpac.sa.ws-security.sign=true
hpac.sa.ws-security.encrypt=false
