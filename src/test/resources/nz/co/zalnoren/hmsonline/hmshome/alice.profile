# user profile of the HMS Online tests ("${hms.home}" is the test HMS home)
mailbox=alice.test
keyandcertificatemanager.passphrase=secret123
gra.keys.directory=${hms.home}/alice/keys
directory.send=${hms.home}/alice/send
directory.senderror=${hms.home}/alice/senderror
messagespecs=LAB
messagespec.LAB.applicationtype=LAB
messagespec.LAB.messagespecuri=urn:hms:lab
messagespec.LAB.recipient=bob.test
messagespec.LAB.interconnectwsenabled=true
messagespec.LAB.classnameconverter=net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageConverter
messagespec.LAB.classnamewsendpoint=net.zalnoren.hms.endpoint.ws.v1_2.client.HMSEndpointWSService
messagespec.LAB.classnamemessagehandler=net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageHandler
