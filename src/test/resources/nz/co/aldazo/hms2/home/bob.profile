mailbox=bob.edi
messagespecs=LAB
messagespec.LAB.applicationtype=LAB
messagespec.LAB.deprocessdirectory=bob/lab/deprocess
messagespec.LAB.compressionenabled=true
messagespec.LAB.encryptionenabled=true
messagespec.LAB.encryptioninterface=HMS
