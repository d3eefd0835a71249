# user profile of the HMS Online tests ("${hms.home}" is the test HMS home)
mailbox=alice.test
keyandcertificatemanager.passphrase=secret123
gra.keys.directory=${hms.home}/alice/keys
directory.send=${hms.home}/alice/send
directory.senderror=${hms.home}/alice/senderror
