# A seeder on 127.0.0.1 for the engine tests, over Debian's python3-libtorrent.
# Usage: seeder.py TORRENT SAVE_DIR UPLOAD_LIMIT_BYTES SECONDS
# Seeds TORRENT from SAVE_DIR, listening on 127.0.0.1 only, with DHT, LSD, UPnP and NAT-PMP off,
# so it reaches peers only through the torrent's tracker. Prints its listen port, then the line
# "seeding" once its data is checked. Exits after SECONDS or when its standard input closes.
import os
import sys
import threading
import time

import libtorrent as lt

torrent, save_dir, limit, seconds = sys.argv[1], sys.argv[2], int(sys.argv[3]), float(sys.argv[4])

threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()

session = lt.session({
    'listen_interfaces': '127.0.0.1:0',
    'enable_dht': False,
    'enable_lsd': False,
    'enable_upnp': False,
    'enable_natpmp': False,
    'user_agent': 'test-seeder',
})
params = lt.add_torrent_params()
params.ti = lt.torrent_info(torrent)
params.save_path = save_dir
handle = session.add_torrent(params)
handle.set_upload_limit(limit)
print(session.listen_port(), flush=True)

end = time.time() + seconds
said = False
while time.time() < end:
    if not said and handle.status().is_seeding:
        print('seeding', flush=True)
        said = True
    time.sleep(0.1)
os._exit(0)
