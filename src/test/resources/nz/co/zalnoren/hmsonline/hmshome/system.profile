# HMS home of the HMS Online tests
userprofiles=alice
product.version=6.4.6
client.restricted.files=exe;bat;com
log.hmsonline=${hms.home}/logs/hmsonline.txt
gcs.url=${gcs.url}
ca.keystore=${hms.home}/ca.p12
ca.keystore.password=changeit
