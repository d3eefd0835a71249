# HMS Online settings read by the Forms Director (start it with -Dhmsonline.base=<this Forms Director path>)
# the Forms Director Server that takes the session and error logs and answers form URL lookups
fds.url=http://127.0.0.1:5098/fds
