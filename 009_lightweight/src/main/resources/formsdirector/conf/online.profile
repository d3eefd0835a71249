# HMS Online settings read by the Forms Director (start it with -Dhmsonline.base=<this Forms Director path>)
# the Forms Director Server that takes the session and error logs and answers form URL lookups
fds.url=http://127.0.0.1:5097/fds
# form session callback URLs (the PMS) must be on the white-list: scheme and host, separated by "," or ";"
formsdirector.callback.whitelisting.enabled=true
formsdirector.callback.whitelist=http://127.0.0.1,https://127.0.0.1
