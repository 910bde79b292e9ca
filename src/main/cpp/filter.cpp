// The IP filter (processFilterFile, abortIPFiltering) and the encryption and proxy settings.
#include "client.h"
#include "filter.h"

#include <atomic>
#include <cstdlib>
#include <fstream>
#include <functional>
#include <iterator>
#include <mutex>
#include <optional>
#include <libtorrent/ip_filter.hpp>
#include <libtorrent/settings_pack.hpp>

namespace lt = libtorrent;

namespace {

std::mutex g_mutex;                       // guards the two pending values below
lt::settings_pack g_pending;              // settings received while there was no session
std::optional<lt::ip_filter> g_pending_filter;
std::atomic<bool> g_abort{false};

// Hands the settings written by fill to the session, or keeps them until there is one.
void apply(const std::function<void(lt::settings_pack&)>& fill)
{
    std::lock_guard<std::mutex> lock(g_mutex);
    if (lt::session* s = client_session()) {
        lt::settings_pack p;
        fill(p);
        s->apply_settings(std::move(p));
    } else {
        fill(g_pending);
    }
}

std::string trim(const std::string& s)
{
    size_t b = s.find_first_not_of(" \t\r\n");
    if (b == std::string::npos) return "";
    return s.substr(b, s.find_last_not_of(" \t\r\n") + 1 - b);
}

// Dotted IPv4 (octets may have leading zeros, as in ipfilter.dat) or IPv6.
bool parse_ip(const std::string& text, lt::address& out)
{
    std::string s = trim(text);
    if (s.find(':') != std::string::npos) {
        lt::error_code ec;
        out = lt::make_address_v6(s, ec);
        return !ec;
    }
    unsigned long v = 0;
    const char* p = s.c_str();
    for (int i = 0; i < 4; ++i) {
        char* end;
        unsigned long octet = std::strtoul(p, &end, 10);
        if (end == p || octet > 255 || *end != (i < 3 ? '.' : '\0')) return false;
        v = v << 8 | octet;
        p = end + 1;
    }
    out = lt::address_v4(static_cast<std::uint32_t>(v));
    return true;
}

void block(lt::ip_filter& f, lt::address a, lt::address b)
{
    if (a.is_v4() != b.is_v4()) return;
    if (b < a) std::swap(a, b);
    f.add_rule(a, b, lt::ip_filter::blocked);
}

// "start-end" (the separator may be surrounded by spaces).
void block_range(lt::ip_filter& f, const std::string& range)
{
    size_t dash = range.find('-');
    lt::address a, b;
    if (dash != std::string::npos && parse_ip(range.substr(0, dash), a)
            && parse_ip(range.substr(dash + 1), b))
        block(f, a, b);
}

// ipfilter.dat lines "start - end , access , description" (access <= 127 blocks), or
// .p2p lines "description:start-end".
void parse_text(std::ifstream& in, bool p2p, lt::ip_filter& f)
{
    std::string line;
    while (!g_abort && std::getline(in, line)) {
        line = trim(line);
        if (line.empty() || line[0] == '#' || line.compare(0, 2, "//") == 0) continue;
        if (p2p) {
            size_t colon = line.rfind(':');
            if (colon != std::string::npos) block_range(f, line.substr(colon + 1));
            continue;
        }
        size_t comma = line.find(',');
        if (comma != std::string::npos
                && std::atoi(line.substr(comma + 1).c_str()) > 127) continue;
        block_range(f, line.substr(0, comma));
    }
}

// PeerGuardian binary: "\xFF\xFF\xFF\xFFP2B" and a version byte. Versions 1 and 2 hold records
// (name\0, start, end); version 3 holds a name table (count, names\0) and then
// (count, records of name index, start, end). Numbers are 32-bit big-endian.
bool parse_p2b(std::ifstream& in, lt::ip_filter& f)
{
    std::string d{std::istreambuf_iterator<char>(in), std::istreambuf_iterator<char>()};
    if (d.size() < 8 || d.compare(0, 7, "\xFF\xFF\xFF\xFFP2B") != 0) return false;
    const int version = static_cast<unsigned char>(d[7]);
    size_t p = 8;
    auto u32 = [&](std::uint32_t& v) {
        if (p + 4 > d.size()) return false;
        v = 0;
        for (int i = 0; i < 4; ++i) v = v << 8 | static_cast<unsigned char>(d[p++]);
        return true;
    };
    auto skip_name = [&] {
        size_t z = d.find('\0', p);
        p = z == std::string::npos ? d.size() : z + 1;
        return z != std::string::npos;
    };
    std::uint32_t n = UINT32_MAX, index, start, end;
    if (version == 3) {
        if (!u32(n)) return false;
        for (std::uint32_t i = 0; i < n; ++i)
            if (!skip_name()) return false;
        if (!u32(n)) return false;
    } else if (version != 1 && version != 2) {
        return false;
    }
    for (std::uint32_t i = 0; i < n && !g_abort; ++i) {
        bool ok = version == 3 ? u32(index) : skip_name();
        if (!ok || !u32(start) || !u32(end)) break;
        block(f, lt::address_v4(start), lt::address_v4(end));
    }
    return true;
}

bool ends_with(const std::string& s, const char* suffix)
{
    std::string x(suffix);
    return s.size() >= x.size() && s.compare(s.size() - x.size(), x.size(), x) == 0;
}

int enc_policy(jbyte v)  // app: 0 enabled, 1 disabled, 2 forced
{
    if (v == 1) return lt::settings_pack::pe_disabled;
    return v == 2 ? lt::settings_pack::pe_forced : lt::settings_pack::pe_enabled;
}

} // namespace

std::string jni_string(JNIEnv* env, jstring s)
{
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

void filter_apply_pending(lt::session& s)
{
    std::lock_guard<std::mutex> lock(g_mutex);
    s.apply_settings(std::move(g_pending));
    g_pending = lt::settings_pack();
    if (g_pending_filter) s.set_ip_filter(*g_pending_filter);
    g_pending_filter.reset();
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_TorrentDownloaderService_processFilterFile(JNIEnv* env, jobject, jstring jname)
{
    g_abort = false;
    std::string name = jni_string(env, jname);
    std::ifstream in(name, std::ios::binary);
    if (!in) return;
    lt::ip_filter f;
    bool ok = ends_with(name, ".p2b") ? parse_p2b(in, f)
            : (parse_text(in, ends_with(name, ".p2p"), f), true);
    if (!ok || g_abort) return;
    std::lock_guard<std::mutex> lock(g_mutex);
    if (lt::session* s = client_session()) s->set_ip_filter(f);
    else g_pending_filter = std::move(f);
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_TorrentDownloaderService_abortIPFiltering(JNIEnv*, jobject)
{
    g_abort = true;
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_TorrentDownloaderService_setEncryption(JNIEnv*, jobject,
        jbyte in, jbyte out, jbyte level)
{
    apply([=](lt::settings_pack& p) {
        p.set_int(lt::settings_pack::in_enc_policy, enc_policy(in));
        p.set_int(lt::settings_pack::out_enc_policy, enc_policy(out));
        p.set_int(lt::settings_pack::allowed_enc_level,
                level == 0 ? lt::settings_pack::pe_plaintext
                : level == 1 ? lt::settings_pack::pe_rc4 : lt::settings_pack::pe_both);
        p.set_bool(lt::settings_pack::prefer_rc4, level == 3);
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvano_flud_TorrentDownloaderService_setProxy(JNIEnv* env, jobject, jint type,
        jstring host, jint port, jboolean peersToo, jboolean auth, jstring user, jstring pass)
{
    int t = type == 0 ? lt::settings_pack::none
          : type == 1 ? lt::settings_pack::socks4
          : type == 2 ? (auth ? lt::settings_pack::socks5_pw : lt::settings_pack::socks5)
          : (auth ? lt::settings_pack::http_pw : lt::settings_pack::http);
    std::string h = jni_string(env, host), u = jni_string(env, user), pw = jni_string(env, pass);
    apply([&](lt::settings_pack& p) {
        p.set_int(lt::settings_pack::proxy_type, t);
        p.set_str(lt::settings_pack::proxy_hostname, h);
        p.set_int(lt::settings_pack::proxy_port, port);
        p.set_str(lt::settings_pack::proxy_username, u);
        p.set_str(lt::settings_pack::proxy_password, pw);
        p.set_bool(lt::settings_pack::proxy_peer_connections, peersToo);
    });
}
