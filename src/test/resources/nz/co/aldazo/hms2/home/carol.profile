mailbox=
messagespecs=LAB
messagespec.LAB.applicationtype=LAB
