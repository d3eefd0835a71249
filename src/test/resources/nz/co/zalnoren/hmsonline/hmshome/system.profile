# HMS home of the HMS Online tests
userprofiles=alice
product.version=6.4.6
client.restricted.files=exe;bat;com
log.hmsonline=${hms.home}/logs/hmsonline.txt
gcs.url=${gcs.url}
