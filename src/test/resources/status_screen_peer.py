# A second libtorrent client on 127.0.0.1 for the torrent status screen tests: it adds the
# given .torrent, connects to the app's engine at 127.0.0.1:<port> and, from an empty save folder,
# downloads from it, or, from the data's folder, seeds to it, at 16 KiB/s (local peers are
# otherwise unlimited), so it stays connected. It never leaves this machine (no DHT, LSD, UPnP, NAT-PMP, trackers) and
# exits by itself after <seconds>.
# usage: status_screen_peer.py <torrent> <save dir> <engine port> <seconds>
import sys
import time

import libtorrent as lt

torrent, save, port, seconds = sys.argv[1], sys.argv[2], int(sys.argv[3]), float(sys.argv[4])
ses = lt.session({
    'listen_interfaces': '127.0.0.1:0',
    'enable_dht': False, 'enable_lsd': False, 'enable_upnp': False, 'enable_natpmp': False,
})
local = ses.get_peer_class(lt.session.local_peer_class_id)
local['download_limit'] = 16384
local['upload_limit'] = 16384
ses.set_peer_class(lt.session.local_peer_class_id, local)
h = ses.add_torrent({'ti': lt.torrent_info(torrent), 'save_path': save})
end = time.time() + seconds
while time.time() < end:
    if not any(p.ip[1] == port for p in h.get_peer_info()):
        h.connect_peer(('127.0.0.1', port))
    time.sleep(0.5)
