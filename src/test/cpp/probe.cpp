// Test-only JNI probe (libprobe.so, linked against libclient.so): reads the engine's settings and
// IP filter back from the libtorrent session that client_session() returns, for
// com.welvano.flud.SessionProbe.
#include "client.h"

#include <chrono>
#include <memory>
#include <string>
#include <thread>
#include <jni.h>
#include <libtorrent/add_torrent_params.hpp>
#include <libtorrent/address.hpp>
#include <libtorrent/ip_filter.hpp>
#include <libtorrent/session.hpp>
#include <libtorrent/settings_pack.hpp>
#include <libtorrent/torrent_flags.hpp>
#include <libtorrent/torrent_handle.hpp>
#include <libtorrent/torrent_info.hpp>

namespace lt = libtorrent;

namespace {

std::string str(JNIEnv* env, jstring s)
{
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c;
    env->ReleaseStringUTFChars(s, c);
    return r;
}

lt::settings_pack settings()
{
    lt::session* s = client_session();
    return s ? s->get_settings() : lt::settings_pack();
}

std::unique_ptr<lt::session> g_seeder;  // a second session seeding on 127.0.0.1

} // namespace

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welvano_flud_SessionProbe_hasSession(JNIEnv*, jclass)
{
    return client_session() != nullptr;
}

extern "C" JNIEXPORT jint JNICALL
Java_com_welvano_flud_SessionProbe_getInt(JNIEnv* env, jclass, jstring name)
{
    return settings().get_int(lt::setting_by_name(str(env, name)));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welvano_flud_SessionProbe_getBool(JNIEnv* env, jclass, jstring name)
{
    return settings().get_bool(lt::setting_by_name(str(env, name)));
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welvano_flud_SessionProbe_getString(JNIEnv* env, jclass, jstring name)
{
    return env->NewStringUTF(settings().get_str(lt::setting_by_name(str(env, name))).c_str());
}

// Confines the session for a test: a string setting (e.g. listen_interfaces, dht_bootstrap_nodes).
extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_SessionProbe_setString(JNIEnv* env, jclass, jstring name, jstring value)
{
    lt::settings_pack p;
    p.set_str(lt::setting_by_name(str(env, name)), str(env, value));
    if (lt::session* s = client_session()) s->apply_settings(std::move(p));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welvano_flud_SessionProbe_isBlocked(JNIEnv* env, jclass, jstring ip)
{
    lt::session* s = client_session();
    if (!s) return JNI_FALSE;
    return (s->get_ip_filter().access(lt::make_address_v4(str(env, ip))) & lt::ip_filter::blocked) != 0;
}

// Starts a second session, on 127.0.0.1 only and with no other service, seeding the .torrent from
// dataDir; returns its port (0 when it does not listen).
extern "C" JNIEXPORT jint JNICALL
Java_com_welvano_flud_SessionProbe_startSeeder(JNIEnv* env, jclass, jstring torrent, jstring dataDir)
{
    lt::settings_pack sp;
    sp.set_str(lt::settings_pack::listen_interfaces, "127.0.0.1:0");
    sp.set_bool(lt::settings_pack::enable_dht, false);
    sp.set_bool(lt::settings_pack::enable_lsd, false);
    sp.set_bool(lt::settings_pack::enable_upnp, false);
    sp.set_bool(lt::settings_pack::enable_natpmp, false);
    g_seeder = std::make_unique<lt::session>(lt::session_params(std::move(sp)));
    lt::add_torrent_params p;
    p.ti = std::make_shared<lt::torrent_info>(str(env, torrent));
    p.save_path = str(env, dataDir);
    p.flags = lt::torrent_flags::seed_mode;
    g_seeder->add_torrent(std::move(p));
    for (int i = 0; i < 100 && !g_seeder->is_listening(); ++i)
        std::this_thread::sleep_for(std::chrono::milliseconds(20));
    return g_seeder->listen_port();
}

// Points the engine's torrent with this info-hash (40 hex digits) at the seeder.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_welvano_flud_SessionProbe_connectToSeeder(JNIEnv* env, jclass, jstring hex)
{
    lt::session* s = client_session();
    if (!s || !g_seeder) return JNI_FALSE;
    std::string h = str(env, hex);
    lt::sha1_hash ih;
    for (int i = 0; i < 20 && h.size() == 40; ++i)
        ih[i] = static_cast<char>(std::stoi(h.substr(2 * i, 2), nullptr, 16));
    lt::torrent_handle t = s->find_torrent(ih);
    if (!t.is_valid()) return JNI_FALSE;
    t.connect_peer(lt::tcp::endpoint(lt::make_address_v4("127.0.0.1"), g_seeder->listen_port()));
    return JNI_TRUE;
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_SessionProbe_stopSeeder(JNIEnv*, jclass)
{
    g_seeder.reset();
}
