// The engine of the service: one libtorrent session, the ordered torrent list, the big torrent,
// alerts turned into the service's callbacks, resume data and session state.
//
// Rules kept throughout:
//  * hash: lowercase hex of the v1 info hash; for v2-only torrents the first 20 bytes of the v2
//    hash (libtorrent's truncated v2 hash). Used for lookups, file names and every callback.
//  * list: positions [0,Q) are the unfinished torrents in queue order, [Q,Q+F) the finished ones
//    in the order they finished. g_mx guards the data; g_list is the UI's recursive list lock,
//    taken (before g_mx) by every add, remove and reorder. Section moves done by the alert pass
//    only try it and are retried on the next pass, so the executor never waits for the UI there.
//  * callbacks: alerts are converted into Events (plain data) under g_drain, which serialises
//    pop_alerts; processPendingAlerts delivers them on its own thread with no lock held.
//  * files under setExternalDirectory: <sha1>.fastresume and session.state (DHT state and the
//    feeds' seen items).
#include "client.h"
#include "filter.h"

#include <libtorrent/alert_types.hpp>
#include <libtorrent/bdecode.hpp>
#include <libtorrent/bencode.hpp>
#include <libtorrent/extensions/smart_ban.hpp>
#include <libtorrent/extensions/ut_metadata.hpp>
#include <libtorrent/extensions/ut_pex.hpp>
#include <libtorrent/magnet_uri.hpp>
#include <libtorrent/read_resume_data.hpp>
#include <libtorrent/session_stats.hpp>
#include <libtorrent/torrent_info.hpp>
#include <libtorrent/write_resume_data.hpp>

#include <fcntl.h>
#include <unistd.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <fstream>
#include <iterator>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <vector>

namespace lt = libtorrent;
using std::string;
using std::vector;

#define JF(ret, name) \
  extern "C" JNIEXPORT ret JNICALL Java_com_welvano_flud_TorrentDownloaderService_##name
#define SELF JNIEnv* env, jobject thiz
// Ends each native that asks a torrent's handle: a torrent removed, or a session destroyed, by
// another thread after it was looked up makes libtorrent throw, and the call gives its empty answer.
#define JCATCH(...) catch (const lt::system_error&) { return __VA_ARGS__; }

namespace {

struct Entry {
  lt::torrent_handle h;
  string hash, name;          // name: the custom display name, empty if none
  bool fin = false;           // the section it sits in
  bool want_fin = false;      // the section it belongs in, from the latest alerts
  bool checking = false;      // files or resume data being checked
  bool prio_pending = false;  // setBigFilePrioritiesNative waiting for its file_prio_alert
};
using EP = std::shared_ptr<Entry>;

// One callback for the service, made later by processPendingAlerts.
enum Kind { FINISHED, PIECE, FILE_DONE, MOVED, MOVE_FAILED, REMOVED, PAUSED, RESUMED, METADATA,
            PRIOS, DB_ENTRY, NUM_KINDS };
struct Event {
  Kind k;
  string a, b;
  long long n;
  bool f;
};

std::mutex g_mx;  // guards everything below up to g_list
std::shared_ptr<lt::session> g_ses;
vector<EP> g_unfin, g_fin;
std::set<string> g_checked;
string g_big, g_ext;
vector<Event> g_events;
vector<EP> g_removed;  // removed, waiting for their torrent_removed_alert
bool g_progress = false, g_pex = false;

std::recursive_mutex g_list;  // lockTorrentList
thread_local int t_list_depth = 0;
std::mutex g_drain;           // pop_alerts and the conversion of what it returned
std::atomic<int> g_resume_pending{0};
std::atomic<long long> g_recv{0}, g_sent{0};
std::atomic<bool> g_incoming{false};

// JNI cache, filled by init.
JavaVM* g_vm = nullptr;
jobject g_service = nullptr, g_app = nullptr;
struct Cls { const char* name; const char* sig; jclass c; jmethodID ctor; };
enum { C_SMALL, C_BIG, C_INFO, C_FILE, C_DETAILS, C_PEER, C_TRACKER, C_SESSION, C_STRING, C_N };
Cls g_cls[C_N] = {
    {"com/welvano/libtorrent/SmallTorrentStatus", "(Ljava/lang/String;ZBFIIJJZIILjava/lang/String;D)V"},
    {"com/welvano/libtorrent/BigTorrentStatus",
     "(Ljava/lang/String;ZBFIJJZLjava/lang/String;DFIIIIIIIFJIII)V"},
    {"com/welvano/libtorrent/TorrentInfo",
     "(Ljava/lang/String;JILjava/lang/String;Ljava/lang/String;[Lcom/welvano/libtorrent/TorrentDataFile;"
     "JLjava/lang/String;)V"},
    {"com/welvano/libtorrent/TorrentDataFile", "(Ljava/lang/String;JIB)V"},
    {"com/welvano/libtorrent/TorrentDetails",
     "(Ljava/lang/String;Ljava/lang/String;JILjava/lang/String;JLjava/lang/String;)V"},
    {"com/welvano/libtorrent/PeerInfo", "(Ljava/lang/String;FIILjava/lang/String;)V"},
    {"com/welvano/libtorrent/TrackerInfo", "(Ljava/lang/String;IBLjava/lang/String;)V"},
    {"com/welvano/libtorrent/SessionStatus", "(ZIJJJJJJ)V"},
    {"java/lang/String", nullptr},
};
jmethodID g_bitset_get = nullptr;
struct Cb { const char* name; const char* sig; jmethodID id; };
Cb g_cb[NUM_KINDS] = {
    {"onTorrentFinished", "(Ljava/lang/String;ZLjava/lang/String;)V"},
    {"onPieceFinished", "(Ljava/lang/String;I)V"},
    {"onFileCompleted", "(Ljava/lang/String;JZZ)V"},
    {"onStorageMoved", "(Ljava/lang/String;Ljava/lang/String;)V"},
    {"onStorageMoveFailed", "(Ljava/lang/String;)V"},
    {"onTorrentRemoved", "(Ljava/lang/String;)V"},
    {"onTorrentPaused", "(Ljava/lang/String;Z)V"},
    {"onTorrentResumed", "(Ljava/lang/String;Z)V"},
    {"onMetadataReceived", "(Ljava/lang/String;Ljava/lang/String;)V"},
    {"onBigFilePrioritiesSet", "(Ljava/lang/String;ZB)V"},
    {"updateDatabaseEntry", "(Ljava/lang/String;B)V"},
};

// ---------------------------------------------------------------- strings

// Standard UTF-8 (as libtorrent has it) to a Java string; invalid bytes become U+FFFD.
jstring jstr(JNIEnv* env, const string& s) {
  std::u16string out;
  for (size_t i = 0; i < s.size();) {
    unsigned char c = s[i];
    int n = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
    uint32_t cp = n == 0 ? c : n == 1 ? c & 0x1f : n == 2 ? c & 0x0f : c & 0x07;
    bool ok = n >= 0 && i + n < s.size() + (n == 0);
    for (int k = 1; ok && k <= n; ++k) {
      unsigned char d = s[i + k];
      ok = (d & 0xc0) == 0x80;
      cp = (cp << 6) | (d & 0x3f);
    }
    if (!ok) { out += u'\xfffd'; ++i; continue; }
    i += n + 1;
    if (cp >= 0x10000) {
      cp -= 0x10000;
      out += char16_t(0xd800 + (cp >> 10));
      out += char16_t(0xdc00 + (cp & 0x3ff));
    } else {
      out += char16_t(cp);
    }
  }
  return env->NewString(reinterpret_cast<const jchar*>(out.data()), jsize(out.size()));
}

jstring jstr_or_null(JNIEnv* env, const string& s) { return s.empty() ? nullptr : jstr(env, s); }

// A Java string to standard UTF-8 (surrogate pairs joined); null gives "".
string str(JNIEnv* env, jstring js) {
  string out;
  if (!js) return out;
  jsize len = env->GetStringLength(js);
  const jchar* p = env->GetStringChars(js, nullptr);
  for (jsize i = 0; i < len; ++i) {
    uint32_t cp = p[i];
    if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < len && p[i + 1] >= 0xdc00 && p[i + 1] < 0xe000)
      cp = 0x10000 + ((cp - 0xd800) << 10) + (p[++i] - 0xdc00);
    if (cp < 0x80) {
      out += char(cp);
    } else if (cp < 0x800) {
      out += char(0xc0 | (cp >> 6));
      out += char(0x80 | (cp & 0x3f));
    } else if (cp < 0x10000) {
      out += char(0xe0 | (cp >> 12));
      out += char(0x80 | ((cp >> 6) & 0x3f));
      out += char(0x80 | (cp & 0x3f));
    } else {
      out += char(0xf0 | (cp >> 18));
      out += char(0x80 | ((cp >> 12) & 0x3f));
      out += char(0x80 | ((cp >> 6) & 0x3f));
      out += char(0x80 | (cp & 0x3f));
    }
  }
  env->ReleaseStringChars(js, p);
  return out;
}

vector<string> strings(JNIEnv* env, jobjectArray arr) {
  vector<string> out;
  for (jsize i = 0, n = arr ? env->GetArrayLength(arr) : 0; i < n; ++i) {
    auto js = static_cast<jstring>(env->GetObjectArrayElement(arr, i));
    string s = str(env, js);
    env->DeleteLocalRef(js);
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    if (b != string::npos) out.push_back(s.substr(b, e - b + 1));
  }
  return out;
}

template <class... A>
jobject make(JNIEnv* env, int cls, A... args) {
  return g_cls[cls].ctor ? env->NewObject(g_cls[cls].c, g_cls[cls].ctor, args...) : nullptr;
}

// A Java array of n objects of class cls, element i made by f(i) in a local frame of its own.
template <class F>
jobjectArray array_of(JNIEnv* env, int cls, size_t n, F f) {
  jobjectArray arr = g_cls[cls].c ? env->NewObjectArray(jsize(n), g_cls[cls].c, nullptr) : nullptr;
  for (size_t i = 0; arr && i < n && env->PushLocalFrame(16) == 0; ++i) {
    env->SetObjectArrayElement(arr, jsize(i), f(i));
    env->PopLocalFrame(nullptr);
  }
  return arr;
}

jobjectArray string_array(JNIEnv* env, const vector<string>& v) {
  return array_of(env, C_STRING, v.size(), [&](size_t i) { return jstr(env, v[i]); });
}

string hex(const lt::sha1_hash& h) {
  static const char* d = "0123456789abcdef";
  string s;
  for (auto c : h) { s += d[(c >> 4) & 15]; s += d[c & 15]; }
  return s;
}

string hash_of(const lt::info_hash_t& ih) {
  if (ih.has_v1()) return hex(ih.v1);
  if (ih.has_v2()) return hex(lt::sha1_hash(ih.v2.data()));
  return string();
}

// ---------------------------------------------------------------- files

vector<char> read_file(const string& path) {
  std::ifstream f(path, std::ios::binary);
  return vector<char>(std::istreambuf_iterator<char>(f), std::istreambuf_iterator<char>());
}

bool write_file(const string& path, const vector<char>& buf) {
  string tmp = path + ".tmp";
  {
    std::ofstream f(tmp, std::ios::binary | std::ios::trunc);
    if (!f.write(buf.data(), std::streamsize(buf.size()))) return false;
  }
  return ::rename(tmp.c_str(), path.c_str()) == 0;
}

string ext_path(const string& name) {
  std::lock_guard<std::mutex> l(g_mx);
  return g_ext.empty() ? string() : g_ext + "/" + name;
}

// ---------------------------------------------------------------- session and list access

std::shared_ptr<lt::session> S() {
  std::lock_guard<std::mutex> l(g_mx);
  return g_ses;
}

void apply(const lt::settings_pack& sp) {
  if (auto s = S()) s->apply_settings(sp);
}

template <class T>
void set1(int name, T v) {
  lt::settings_pack sp;
  sp.set_bool(name, v);
  apply(sp);
}
template <>
void set1<int>(int name, int v) {
  lt::settings_pack sp;
  sp.set_int(name, v);
  apply(sp);
}

EP find_l(const string& hash) {  // g_mx held
  for (auto* v : {&g_unfin, &g_fin})
    for (auto& e : *v)
      if (e->hash == hash) return e;
  return nullptr;
}

EP find(const string& hash) {
  std::lock_guard<std::mutex> l(g_mx);
  return find_l(hash);
}

EP find(JNIEnv* env, jstring js) { return find(str(env, js)); }

EP at(int pos) {
  std::lock_guard<std::mutex> l(g_mx);
  int q = int(g_unfin.size());
  if (pos < 0 || pos >= q + int(g_fin.size())) return nullptr;
  return pos < q ? g_unfin[pos] : g_fin[pos - q];
}

EP by_handle(const lt::torrent_handle& h) {
  std::lock_guard<std::mutex> l(g_mx);
  for (auto* v : {&g_unfin, &g_fin})
    for (auto& e : *v)
      if (e->h == h) return e;
  return nullptr;
}

EP big() {
  std::lock_guard<std::mutex> l(g_mx);
  return g_big.empty() ? nullptr : find_l(g_big);
}

vector<EP> all() {
  std::lock_guard<std::mutex> l(g_mx);
  vector<EP> v(g_unfin);
  v.insert(v.end(), g_fin.begin(), g_fin.end());
  return v;
}

vector<EP> checked() {
  std::lock_guard<std::mutex> l(g_mx);
  vector<EP> v;
  for (auto& h : g_checked)
    if (auto e = find_l(h)) v.push_back(e);
  return v;
}

// Moves entries whose section is stale; g_list and g_mx held.
void reconcile_l() {
  for (bool to_fin : {true, false}) {
    auto& from = to_fin ? g_unfin : g_fin;
    auto& to = to_fin ? g_fin : g_unfin;
    for (auto it = from.begin(); it != from.end();) {
      if ((*it)->want_fin == to_fin) {
        (*it)->fin = to_fin;
        to.push_back(*it);
        it = from.erase(it);
      } else {
        ++it;
      }
    }
  }
}

// ---------------------------------------------------------------- torrent status

constexpr auto Q_ALL = lt::torrent_handle::query_name | lt::torrent_handle::query_save_path;

bool user_paused(const lt::torrent_status& st) {
  return (st.flags & lt::torrent_flags::paused) && !(st.flags & lt::torrent_flags::auto_managed);
}

// The app's state byte: base value from libtorrent's state, corrected by what the torrent has,
// with QUEUED (auto-managed, paused) or PAUSED on top.
jbyte state_byte(const lt::torrent_status& st) {
  using TS = lt::torrent_status;
  int b = 4;
  switch (st.state) {
    case TS::checking_resume_data: b = 0; break;
    case TS::checking_files: b = 2; break;
    case TS::downloading_metadata: b = 3; break;
    case TS::downloading: b = 4; break;
    case TS::finished: b = 5; break;
    case TS::seeding: b = 6; break;
    default: b = 7; break;
  }
  if (b >= 4 && b <= 6) b = st.is_seeding ? 6 : st.is_finished ? 5 : 4;
  if (st.flags & lt::torrent_flags::paused)
    b |= (st.flags & lt::torrent_flags::auto_managed) ? 0x20 : 0x40;
  return jbyte(b);
}

string display_name(const Entry& e, const lt::torrent_status& st) {
  std::unique_lock<std::mutex> l(g_mx);
  string custom = e.name;
  l.unlock();
  return !custom.empty() ? custom : !st.name.empty() ? st.name : e.hash;
}

double eta(const lt::torrent_status& st) {
  if (st.is_finished) return 0;
  if (st.download_payload_rate <= 0) return -1;
  return double(st.total_wanted - st.total_wanted_done) / st.download_payload_rate;
}

// Seeds and other peers in the swarm: the tracker's scrape counts, else the peers we know of.
int swarm_seeds(const lt::torrent_status& st) { return st.num_complete >= 0 ? st.num_complete : st.list_seeds; }
int swarm_peers(const lt::torrent_status& st) {
  return st.num_incomplete >= 0 ? st.num_incomplete : std::max(st.list_peers - st.list_seeds, 0);
}

jobject small_status(JNIEnv* env, const EP& e) {
  if (!e) return nullptr;
  auto st = e->h.status(Q_ALL);
  if (!st.handle.is_valid()) return nullptr;
  int peers = swarm_seeds(st) + swarm_peers(st);
  return make(env, C_SMALL, jstr(env, display_name(*e, st)), jboolean(user_paused(st)),
              state_byte(st), jfloat(st.progress), jint(st.download_payload_rate),
              jint(st.upload_payload_rate), jlong(st.total_wanted_done), jlong(st.total_wanted),
              jboolean(bool(st.errc)), jint(peers), jint(st.num_peers), jstr(env, e->hash),
              jdouble(eta(st)));
}

// ---------------------------------------------------------------- priorities and file lists

jbyte app_prio(lt::download_priority_t p) {
  int v = static_cast<int>(static_cast<std::uint8_t>(p));
  return jbyte(v == 0 ? 0 : v <= 4 ? 1 : v <= 6 ? 5 : 7);
}

lt::download_priority_t lt_prio(int p) {
  return lt::download_priority_t(std::uint8_t(p <= 0 ? 0 : p < 5 ? 4 : p < 7 ? 6 : 7));
}

// The real files (padding files left out): their indexes, and their count and total size.
vector<int> real_files(const lt::file_storage& fs, long long& size) {
  vector<int> v;
  size = 0;
  for (auto i : fs.file_range()) {
    if (fs.pad_file_at(i)) continue;
    v.push_back(static_cast<int>(i));
    size += fs.file_size(i);
  }
  return v;
}

// TorrentInfo with the real files sorted by path (one directory's files stay together).
jobject torrent_info(JNIEnv* env, const lt::torrent_info& ti, const string& hash,
                     const vector<lt::download_priority_t>& prios) {
  const auto& fs = ti.files();
  long long size;
  vector<int> order = real_files(fs, size);
  vector<string> paths(size_t(fs.num_files()));
  for (int i : order) paths[i] = fs.file_path(lt::file_index_t(i));
  std::stable_sort(order.begin(), order.end(), [&](int a, int b) { return paths[a] < paths[b]; });
  jobjectArray files = array_of(env, C_FILE, order.size(), [&](size_t k) {
    int i = order[k];
    jbyte pr = size_t(i) < prios.size() ? app_prio(prios[i]) : 1;
    return make(env, C_FILE, jstr(env, paths[i]), jlong(fs.file_size(lt::file_index_t(i))), jint(i), pr);
  });
  long long date = ti.creation_date() > 0 ? (long long)ti.creation_date() : -1;
  return make(env, C_INFO, jstr(env, ti.name()), jlong(size), jint(order.size()),
              jstr(env, hash), jstr_or_null(env, ti.comment()), files, jlong(date),
              jstr_or_null(env, ti.creator()));
}

std::shared_ptr<lt::torrent_info> load_ti(const string& path) {
  lt::error_code ec;
  auto ti = std::make_shared<lt::torrent_info>(path, ec);
  if (ec) return nullptr;
  return ti;
}

bool parse_magnet(const string& uri, lt::add_torrent_params& p) {
  lt::error_code ec;
  lt::parse_magnet_uri(uri, p, ec);
  return !ec && !hash_of(p.info_hashes).empty();
}

// Adds the URLs not already among the torrent's trackers, at the end.
void add_trackers(const lt::torrent_handle& h, const vector<string>& urls) {
  auto cur = h.trackers();
  for (auto& u : urls) {
    if (std::none_of(cur.begin(), cur.end(), [&](const lt::announce_entry& a) { return a.url == u; })) {
      lt::announce_entry ae(u);
      ae.tier = std::uint8_t(cur.empty() ? 0 : cur.back().tier);
      h.add_tracker(ae);
      cur.push_back(ae);
    }
  }
}

void merge(const lt::torrent_handle& h, const vector<string>& trackers,
           const vector<string>& seeds) {
  add_trackers(h, trackers);
  for (auto& s : seeds) h.add_url_seed(s);
}

// ---------------------------------------------------------------- torrent actions

void pause_h(const lt::torrent_handle& h) {
  h.unset_flags(lt::torrent_flags::auto_managed);
  h.pause();
}

void resume_h(const lt::torrent_handle& h) {
  h.clear_error();
  h.set_flags(lt::torrent_flags::auto_managed);
  h.resume();
}

void recheck(const EP& e) {
  {
    std::lock_guard<std::mutex> l(g_mx);
    e->checking = true;
  }
  e->h.force_recheck();
}

void reannounce(const lt::torrent_handle& h) {
  h.force_reannounce(0, -1, lt::torrent_handle::ignore_min_interval);
  h.force_dht_announce();
}

void each(const vector<EP>& v, void (*f)(const lt::torrent_handle&)) {
  for (auto& e : v) f(e->h);
}

// Takes the entries out of the list and the selection, then removes them from the session; the
// torrent_removed_alert of each becomes its onTorrentRemoved.
void remove_entries(const vector<EP>& v, bool with_data) {
  auto s = S();
  if (!s) return;
  std::lock_guard<std::recursive_mutex> ll(g_list);
  {
    std::lock_guard<std::mutex> l(g_mx);
    for (auto& e : v) {
      for (auto* vec : {&g_unfin, &g_fin}) vec->erase(std::remove(vec->begin(), vec->end(), e), vec->end());
      g_checked.erase(e->hash);
      g_removed.push_back(e);
    }
  }
  for (auto& e : v)
    s->remove_torrent(e->h, with_data ? lt::session::delete_files : lt::remove_flags_t{});
}

// The synchronous add shared by .torrent files and magnet links. Resume data, when present,
// brings back the torrent's own state (paused, priorities, ...); a new torrent starts unpaused.
bool add(lt::add_torrent_params p, const string& name, const string& save, bool skip, bool seq,
         const vector<string>& trackers) {
  auto s = S();
  string hash = hash_of(p.ti ? p.ti->info_hashes() : p.info_hashes);
  if (!s || hash.empty()) return false;
  if (find(hash)) return true;
  bool resumed = false;
  auto buf = read_file(ext_path(hash + ".fastresume"));
  if (!buf.empty()) {
    lt::error_code ec;
    auto r = lt::read_resume_data(buf, ec);
    if (!ec && hash_of(r.info_hashes) == hash) {
      if (p.ti) r.ti = p.ti;
      for (auto& t : p.trackers)
        if (std::find(r.trackers.begin(), r.trackers.end(), t) == r.trackers.end()) r.trackers.push_back(t);
      p = std::move(r);
      resumed = true;
    }
  }
  if (!resumed) {
    p.flags &= ~lt::torrent_flags::paused;
    if (skip && p.ti) p.flags |= lt::torrent_flags::seed_mode;
  }
  if (seq) p.flags |= lt::torrent_flags::sequential_download;
  p.save_path = save;
  for (auto& t : trackers) {
    bool known = std::find(p.trackers.begin(), p.trackers.end(), t) != p.trackers.end();
    if (p.ti)
      for (auto& a : p.ti->trackers()) known = known || a.url == t;
    if (!known) p.trackers.push_back(t);
  }
  bool has_meta = bool(p.ti);
  std::lock_guard<std::recursive_mutex> ll(g_list);
  lt::error_code ec;
  lt::torrent_handle h = s->add_torrent(std::move(p), ec);
  if (ec || !h.is_valid()) return false;
  auto e = std::make_shared<Entry>();
  e->h = h;
  e->hash = hash;
  e->name = name;
  e->fin = e->want_fin = skip;
  e->checking = has_meta;
  std::lock_guard<std::mutex> l(g_mx);
  if (find_l(hash)) return true;
  (skip ? g_fin : g_unfin).push_back(e);
  return true;
}

// ---------------------------------------------------------------- alerts

void push(Kind k, const string& a, const string& b = string(), long long n = 0, bool f = false) {
  std::lock_guard<std::mutex> l(g_mx);
  g_events.push_back(Event{k, a, b, n, f});
}

void write_session_state(const std::shared_ptr<lt::session>& s) {
  string path = ext_path("session.state");
  if (!s || path.empty()) return;
#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wdeprecated-declarations"
  lt::entry e;
  s->save_state(e, lt::session::save_dht_state);
#pragma GCC diagnostic pop
  feeds_save(e);
  vector<char> buf;
  lt::bencode(std::back_inserter(buf), e);
  write_file(path, buf);
}

int metric(const char* name) { return lt::find_metric_idx(name); }

// One alert turned into state changes and Events. g_drain held. libtorrent posts what a check
// finds (file and torrent finished) before torrent_checked_alert, so e->checking silences it.
void handle(lt::alert* a) {
  if (auto sa = lt::alert_cast<lt::session_stats_alert>(a)) {
    auto c = sa->counters();
    static const int recv = metric("net.recv_payload_bytes"), sent = metric("net.sent_payload_bytes"),
                     inc = metric("net.has_incoming_connections");
    if (recv >= 0) g_recv = c[recv];
    if (sent >= 0) g_sent = c[sent];
    if (inc >= 0) g_incoming = c[inc] != 0;
    return;
  }
  if (auto ra = lt::alert_cast<lt::save_resume_data_alert>(a)) {
    auto e = by_handle(ra->handle);
    string path = ext_path((e ? e->hash : hash_of(ra->params.info_hashes)) + ".fastresume");
    if (!path.empty()) write_file(path, lt::write_resume_data_buf(ra->params));
    --g_resume_pending;
    return;
  }
  if (lt::alert_cast<lt::save_resume_data_failed_alert>(a)) {
    --g_resume_pending;
    return;
  }
  if (auto ra = lt::alert_cast<lt::torrent_removed_alert>(a)) {
    string hash = hash_of(ra->info_hashes);
    {
      std::lock_guard<std::mutex> l(g_mx);
      auto it = std::find_if(g_removed.begin(), g_removed.end(), [&](const EP& e) { return e->h == ra->handle; });
      if (it != g_removed.end()) {
        hash = (*it)->hash;
        g_removed.erase(it);
      }
    }
    push(REMOVED, hash);
    return;
  }
  auto ta = dynamic_cast<lt::torrent_alert*>(a);
  EP e = ta ? by_handle(ta->handle) : nullptr;
  if (!e) return;
  const string& h = e->hash;
  std::unique_lock<std::mutex> l(g_mx);
  bool quiet = !g_progress || e->checking;
  bool is_big = h == g_big, fin = e->want_fin;
  l.unlock();
  switch (a->type()) {
    case lt::torrent_finished_alert::alert_type: {
      auto st = e->h.status(Q_ALL);
      l.lock();
      e->want_fin = true;
      bool silent = quiet || e->prio_pending;
      l.unlock();
      if (silent)
        push(DB_ENTRY, h, string(), state_byte(st));
      else
        push(FINISHED, h, display_name(*e, st), 0, !st.is_seeding || user_paused(st));
      break;
    }
    case lt::torrent_checked_alert::alert_type: {
      auto st = e->h.status();
      l.lock();
      e->checking = false;
      e->want_fin = st.is_finished;
      l.unlock();
      if (!(st.flags & lt::torrent_flags::paused)) push(RESUMED, h, string(), 0, st.is_finished);
      break;
    }
    case lt::state_changed_alert::alert_type: {
      auto sc = static_cast<lt::state_changed_alert*>(a);
      using TS = lt::torrent_status;
      bool was_fin = sc->prev_state == TS::finished || sc->prev_state == TS::seeding;
      if (was_fin && (sc->state == TS::downloading || sc->state == TS::downloading_metadata)) {
        l.lock();
        bool silent = e->prio_pending;
        e->want_fin = false;
        l.unlock();
        if (!silent) push(DB_ENTRY, h, string(), 4);
      }
      break;
    }
    case lt::file_prio_alert::alert_type: {
      l.lock();
      bool pending = e->prio_pending;
      e->prio_pending = false;
      l.unlock();
      if (!pending) break;
      auto st = e->h.status();
      l.lock();
      e->want_fin = st.is_finished;
      l.unlock();
      push(PRIOS, h, string(), state_byte(st), bool(st.flags & lt::torrent_flags::paused));
      break;
    }
    case lt::torrent_paused_alert::alert_type:
      push(PAUSED, h, string(), 0, fin);
      break;
    case lt::torrent_resumed_alert::alert_type:
      push(RESUMED, h, string(), 0, fin);
      break;
    case lt::add_torrent_alert::alert_type: {
      auto st = e->h.status();
      if (!st.has_metadata && !(st.flags & lt::torrent_flags::paused)) push(RESUMED, h, string(), 0, false);
      break;
    }
    case lt::metadata_received_alert::alert_type: {
      auto ti = e->h.torrent_file();
      l.lock();
      e->checking = true;  // the files already on disk get checked next
      l.unlock();
      push(METADATA, h, ti ? ti->name() : e->hash);
      break;
    }
    case lt::piece_finished_alert::alert_type:
      if (!quiet && is_big)
        push(PIECE, h, string(), static_cast<int>(static_cast<lt::piece_finished_alert*>(a)->piece_index));
      break;
    case lt::file_completed_alert::alert_type: {
      auto idx = static_cast<lt::file_completed_alert*>(a)->index;
      auto ti = e->h.torrent_file();
      if (quiet || !ti) break;
      auto st = e->h.status(lt::torrent_handle::query_save_path);
      const auto& fs = ti->files();
      if (fs.pad_file_at(idx)) break;
      push(FILE_DONE, fs.file_path(idx, st.save_path), string(), fs.file_size(idx),
           e->h.file_priority(idx) != lt::dont_download);
      break;
    }
    case lt::storage_moved_alert::alert_type:
      push(MOVED, h, static_cast<lt::storage_moved_alert*>(a)->storage_path());
      break;
    case lt::storage_moved_failed_alert::alert_type:
      push(MOVE_FAILED, h);
      break;
    default:
      break;
  }
}

// Pops libtorrent's alerts and turns them into Events; then moves the entries whose section
// changed, unless the UI holds the list lock (the next pass does it then).
void drain() {
  auto s = S();
  if (!s) return;
  {
    std::lock_guard<std::mutex> d(g_drain);
    vector<lt::alert*> as;
    s->pop_alerts(&as);
    for (auto* a : as) {
      try {
        handle(a);
      } catch (const lt::system_error&) {  // its torrent was removed meanwhile: the next alerts still count
      }
    }
  }
  std::unique_lock<std::recursive_mutex> ll(g_list, std::try_to_lock);
  if (!ll.owns_lock()) return;
  std::lock_guard<std::mutex> l(g_mx);
  reconcile_l();
}

void deliver(JNIEnv* env, jobject service, const vector<Event>& evs) {
  for (auto& ev : evs) {
    jmethodID id = g_cb[ev.k].id;
    if (!id) continue;
    jstring a = jstr(env, ev.a);
    jstring b = (ev.k == FINISHED || ev.k == MOVED || ev.k == METADATA) ? jstr(env, ev.b) : nullptr;
    switch (ev.k) {
      case FINISHED: case MOVED: case METADATA:
        if (ev.k == FINISHED) env->CallVoidMethod(service, id, a, jboolean(ev.f), b);
        else env->CallVoidMethod(service, id, a, b);
        break;
      case PIECE: env->CallVoidMethod(service, id, a, jint(ev.n)); break;
      case FILE_DONE: env->CallVoidMethod(service, id, a, jlong(ev.n), jboolean(ev.f), JNI_FALSE); break;
      case MOVE_FAILED: case REMOVED: env->CallVoidMethod(service, id, a); break;
      case PAUSED: case RESUMED: env->CallVoidMethod(service, id, a, jboolean(ev.f)); break;
      case PRIOS: env->CallVoidMethod(service, id, a, jboolean(ev.f), jbyte(ev.n)); break;
      case DB_ENTRY: env->CallVoidMethod(service, id, a, jbyte(ev.n)); break;
      default: break;
    }
    if (env->ExceptionCheck()) {
      env->ExceptionDescribe();
      env->ExceptionClear();
    }
    env->DeleteLocalRef(a);
    if (b) env->DeleteLocalRef(b);
  }
}

// ---------------------------------------------------------------- session setup

void services(lt::settings_pack& sp, bool dht, bool lsd, bool upnp, bool natpmp) {
  sp.set_bool(lt::settings_pack::enable_dht, dht);
  sp.set_bool(lt::settings_pack::enable_lsd, lsd);
  sp.set_bool(lt::settings_pack::enable_upnp, upnp);
  sp.set_bool(lt::settings_pack::enable_natpmp, natpmp);
}

// Nothing that contacts other hosts is on until setSessionOptions or a single setter asks, and
// nothing listens until setBandwidthSettings gives the port.
std::shared_ptr<lt::session> create_session() {
  lt::settings_pack sp;
  services(sp, false, false, false, false);
  sp.set_str(lt::settings_pack::listen_interfaces, "");
  sp.set_bool(lt::settings_pack::listen_system_port_fallback, false);
  sp.set_int(lt::settings_pack::max_retry_port_bind, 0);
  sp.set_int(lt::settings_pack::alert_queue_size, 10000);
  sp.set_int(lt::settings_pack::alert_mask,
             int(static_cast<std::uint32_t>(lt::alert_category::status | lt::alert_category::error |
                                            lt::alert_category::storage | lt::alert_category::file_progress |
                                            lt::alert_category::piece_progress)));
  auto s = std::make_shared<lt::session>(lt::session_params(std::move(sp), {}));
  s->add_extension(&lt::create_ut_metadata_plugin);
  s->add_extension(&lt::create_smart_ban_plugin);
  return s;
}

void utp(lt::settings_pack& sp, bool on) {
  sp.set_bool(lt::settings_pack::enable_incoming_utp, on);
  sp.set_bool(lt::settings_pack::enable_outgoing_utp, on);
}

void listen_on(lt::settings_pack& sp, int port) {
  string p = std::to_string(port);
  sp.set_str(lt::settings_pack::listen_interfaces, "0.0.0.0:" + p + ",[::]:" + p);
}

void global_ref(JNIEnv* env, jobject& slot, jobject obj) {
  if (slot) env->DeleteGlobalRef(slot);
  slot = obj ? env->NewGlobalRef(obj) : nullptr;
}

// ---------------------------------------------------------------- big torrent helpers

bool big_h(lt::torrent_handle& h) {
  auto e = big();
  if (!e) return false;
  h = e->h;
  return h.is_valid();
}

std::shared_ptr<const lt::torrent_info> big_ti(lt::torrent_handle& h) {
  return big_h(h) ? h.torrent_file() : nullptr;
}

bool move_storage(const EP& e, const string& path) {
  if (!e || path.empty() || !e->h.is_valid()) return false;
  e->h.move_storage(path);
  return true;
}

jobject details(JNIEnv* env, const EP& e) {
  auto ti = e->h.torrent_file();
  auto st = e->h.status(Q_ALL);
  string name = display_name(*e, st);
  if (!ti) return make(env, C_DETAILS, jstr(env, name), jstr(env, e->hash), jlong(0), jint(0),
                       nullptr, jlong(-1), nullptr);
  long long date = ti->creation_date() > 0 ? (long long)ti->creation_date() : -1, size;
  int files = int(real_files(ti->files(), size).size());
  return make(env, C_DETAILS, jstr(env, name), jstr(env, e->hash), jlong(size),
              jint(files), jstr_or_null(env, ti->comment()), jlong(date),
              jstr_or_null(env, ti->creator()));
}

// Tracker status (0 working, 1 updating, 2 not working, 3 not contacted, 4 disabled) over all
// listen sockets and hash versions, with the seconds to the next announce and the last error.
void tracker_state(const lt::announce_entry& ae, int& status, int& next, string& msg) {
  bool any = false, updating = false, working = false, failing = false;
  next = 0;
  for (auto& ep : ae.endpoints) {
    if (!ep.enabled) continue;
    for (auto& ih : ep.info_hashes) {
      any = true;
      updating = updating || ih.updating;
      if (ih.fails > 0) {
        failing = true;
        msg = ih.last_error ? ih.last_error.message() : ih.message;
      } else if (ih.start_sent) {
        working = true;
        auto secs = std::chrono::duration_cast<std::chrono::seconds>(ih.next_announce - lt::clock_type::now()).count();
        if (secs > 0 && (next == 0 || secs < next)) next = int(secs);
      }
    }
  }
  status = !any ? (ae.endpoints.empty() ? 3 : 4) : working ? 0 : updating ? 1 : failing ? 2 : 3;
}

}  // namespace

libtorrent::session* client_session() {
  std::lock_guard<std::mutex> l(g_mx);
  return g_ses.get();
}

// ================================================================ lifecycle

JF(void, init)(SELF, jobject app) try {
  env->GetJavaVM(&g_vm);
  global_ref(env, g_service, thiz);
  global_ref(env, g_app, app);
  for (auto& c : g_cls) {
    jclass local = env->FindClass(c.name);
    if (!local) { env->ExceptionClear(); continue; }
    jobject old = c.c;
    c.c = static_cast<jclass>(env->NewGlobalRef(local));
    if (old) env->DeleteGlobalRef(old);
    c.ctor = c.sig ? env->GetMethodID(c.c, "<init>", c.sig) : nullptr;
    if (env->ExceptionCheck()) env->ExceptionClear();
    env->DeleteLocalRef(local);
  }
  jclass bs = env->FindClass("java/util/BitSet");
  g_bitset_get = env->GetMethodID(bs, "get", "(I)Z");
  jclass sc = env->GetObjectClass(thiz);
  for (auto& cb : g_cb) {
    cb.id = env->GetMethodID(sc, cb.name, cb.sig);
    if (env->ExceptionCheck()) env->ExceptionClear();
  }
  std::lock_guard<std::mutex> l(g_mx);
  if (!g_ses) {
    g_ses = create_session();
    filter_apply_pending(*g_ses);
    g_pex = false;
    g_resume_pending = 0;
    return;
  }
  // The session outlived the previous service: report its active torrents to this one.
  for (auto* v : {&g_unfin, &g_fin})
    for (auto& e : *v)
      if (!(e->h.flags() & lt::torrent_flags::paused)) g_events.push_back(Event{RESUMED, e->hash, "", 0, e->want_fin});
} JCATCH()

JF(void, destroyNative)(SELF, jboolean all) {
  if (!all) return;
  write_session_state(S());
  feeds_destroy();
  std::shared_ptr<lt::session> s;
  {
    std::lock_guard<std::mutex> l(g_mx);
    s = std::move(g_ses);
    g_unfin.clear();
    g_fin.clear();
    g_checked.clear();
    g_big.clear();
    g_events.clear();
    g_removed.clear();
    g_progress = false;
  }
  std::lock_guard<std::mutex> d(g_drain);  // no pass may be using the session's alerts
  s.reset();
}

JF(void, setExternalDirectory)(SELF, jstring path) {
  string p = str(env, path);
  while (p.size() > 1 && p.back() == '/') p.pop_back();
  std::lock_guard<std::mutex> l(g_mx);
  g_ext = p;
}

JF(void, loadSessionState)(SELF) {
  auto s = S();
  auto buf = read_file(ext_path("session.state"));
  if (!s || buf.empty()) return;
  lt::error_code ec;
  lt::bdecode_node n = lt::bdecode(buf, ec);
  if (ec) return;
#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wdeprecated-declarations"
  s->load_state(n, lt::session::save_dht_state);
#pragma GCC diagnostic pop
  feeds_load(n);
}

JF(void, saveSessionState)(SELF) { write_session_state(S()); }

// Asks every torrent for resume data; with isClosing, waits (at most 3 s when urgent, else 10 s)
// until all have answered, keeping the other alerts for the next processPendingAlerts.
JF(void, saveAllResumeData)(SELF, jboolean closing, jboolean urgent) try {
  auto s = S();
  if (!s) return;
  for (auto& h : s->get_torrents()) {
    if (!h.is_valid()) continue;
    auto flags = lt::torrent_handle::save_info_dict | lt::torrent_handle::flush_disk_cache;
    if (!closing && !h.need_save_resume_data()) continue;
    ++g_resume_pending;
    h.save_resume_data(flags);
  }
  if (!closing) return;
  write_session_state(s);
  auto end = std::chrono::steady_clock::now() + std::chrono::seconds(urgent ? 3 : 10);
  while (g_resume_pending > 0 && std::chrono::steady_clock::now() < end) {
    s->wait_for_alert(std::chrono::milliseconds(100));
    drain();
  }
} JCATCH()

JF(void, flushAllPartFiles)(SELF) try {
  if (auto s = S())
    for (auto& h : s->get_torrents()) h.flush_cache();
} JCATCH()

JF(void, enableProgressNotifications)(SELF) {
  std::lock_guard<std::mutex> l(g_mx);
  g_progress = true;
}

JF(void, processPendingAlerts)(SELF, jboolean) {
  if (auto s = S()) s->post_session_stats();
  drain();
  vector<Event> evs;
  {
    std::lock_guard<std::mutex> l(g_mx);
    evs.swap(g_events);
  }
  deliver(env, thiz, evs);
  feeds_deliver_updates(env, thiz);
}

// ================================================================ session settings

JF(jboolean, setBandwidthSettings)(SELF, jint port, jint up, jint down, jint conns, jint dls,
                                    jint uls, jint active) {
  auto s = S();
  if (!s) return JNI_FALSE;
  lt::settings_pack sp;
  listen_on(sp, port);
  sp.set_int(lt::settings_pack::upload_rate_limit, std::max(up, 0));
  sp.set_int(lt::settings_pack::download_rate_limit, std::max(down, 0));
  sp.set_int(lt::settings_pack::connections_limit, conns);
  sp.set_int(lt::settings_pack::active_downloads, dls);
  sp.set_int(lt::settings_pack::active_seeds, uls);
  sp.set_int(lt::settings_pack::active_limit, active);
  s->apply_settings(sp);
  for (int i = 0; i < 20; ++i) {  // the listen sockets open on libtorrent's thread
    if (s->is_listening() && s->listen_port() == port) return JNI_TRUE;
    std::this_thread::sleep_for(std::chrono::milliseconds(50));
  }
  return JNI_FALSE;
}

JF(void, setPortNumber)(SELF, jint port) {
  lt::settings_pack sp;
  listen_on(sp, port);
  apply(sp);
}

JF(void, setMaxConnections)(SELF, jint v) { set1(lt::settings_pack::connections_limit, int(v)); }
JF(void, setMaxUploadRate)(SELF, jint v) { set1(lt::settings_pack::upload_rate_limit, std::max(int(v), 0)); }
JF(void, setMaxDownloadRate)(SELF, jint v) { set1(lt::settings_pack::download_rate_limit, std::max(int(v), 0)); }
JF(void, setMaxActiveDownloads)(SELF, jint v) { set1(lt::settings_pack::active_downloads, int(v)); }
JF(void, setMaxActiveUploads)(SELF, jint v) { set1(lt::settings_pack::active_seeds, int(v)); }
JF(void, setMaxActiveTorrents)(SELF, jint v) { set1(lt::settings_pack::active_limit, int(v)); }
JF(void, setDHT)(SELF, jboolean on) { set1(lt::settings_pack::enable_dht, bool(on)); }
JF(void, setLSD)(SELF, jboolean on) { set1(lt::settings_pack::enable_lsd, bool(on)); }
JF(void, setUPNP)(SELF, jboolean on) { set1(lt::settings_pack::enable_upnp, bool(on)); }
JF(void, setNATPMP)(SELF, jboolean on) { set1(lt::settings_pack::enable_natpmp, bool(on)); }

JF(void, setUTP)(SELF, jboolean on) {
  lt::settings_pack sp;
  utp(sp, on);
  apply(sp);
}

JF(void, setSessionOptions)(SELF, jboolean dht, jboolean lsd, jboolean upnp, jboolean natpmp,
                            jboolean u) {
  lt::settings_pack sp;
  services(sp, dht, lsd, upnp, natpmp);
  utp(sp, u);
  apply(sp);
}

JF(void, stopAllServicesNative)(SELF) {
  lt::settings_pack sp;
  services(sp, false, false, false, false);
  apply(sp);
}

JF(void, setContactAllTrackers)(SELF, jboolean on) {
  lt::settings_pack sp;
  sp.set_bool(lt::settings_pack::announce_to_all_trackers, on);
  sp.set_bool(lt::settings_pack::announce_to_all_tiers, on);
  apply(sp);
}

// Peer exchange; libtorrent 2.0 has no tracker-exchange extension, so that flag has no effect.
JF(void, addDefaultExtensions)(SELF, jboolean pex, jboolean) {
  auto s = S();
  if (!s || !pex) return;
  {
    std::lock_guard<std::mutex> l(g_mx);
    if (g_pex) return;
    g_pex = true;
  }
  s->add_extension(&lt::create_ut_pex_plugin);
}

JF(jboolean, resumeSession)(SELF) {
  auto s = S();
  if (s) s->resume();
  return s ? JNI_TRUE : JNI_FALSE;
}

JF(jboolean, pauseSessionNative)(SELF) {
  auto s = S();
  if (s) s->pause();
  return s ? JNI_TRUE : JNI_FALSE;
}

JF(jboolean, isSessionPaused)(SELF) {
  auto s = S();
  return s && s->is_paused();
}

// Payload rates summed over the torrents.
static void rates(long long& down, long long& up) {
  down = up = 0;
  if (auto s = S())
    for (auto& st : s->get_torrent_status([](const lt::torrent_status&) { return true; }, {})) {
      down += st.download_payload_rate;
      up += st.upload_payload_rate;
    }
}

JF(jint, getSessionDownloadRate)(SELF) {
  long long d, u;
  rates(d, u);
  return jint(d);
}

JF(jint, getSessionUploadRate)(SELF) {
  long long d, u;
  rates(d, u);
  return jint(u);
}

// Payload counters are cumulative since the session was created (they survive
// destroyNative(false)); they come from the last session stats, at most one alert pass old.
JF(jobject, getSessionStatusNative)(SELF) {
  auto s = S();
  if (!s) return nullptr;
  long long d, u;
  rates(d, u);
  return make(env, C_SESSION, jboolean(g_incoming.load()), jint(s->listen_port()), jlong(d), jlong(u),
              jlong(g_recv.load()), jlong(g_sent.load()), jlong(0), jlong(0));
}

// ================================================================ parsing, adding, merging

JF(jobject, getTorrentInfo)(SELF, jstring js, jboolean is_file) try {
  if (is_file) {
    auto ti = load_ti(str(env, js));
    return ti ? torrent_info(env, *ti, hash_of(ti->info_hashes()), {}) : nullptr;
  }
  auto e = find(env, js);
  auto ti = e ? e->h.torrent_file() : nullptr;
  return ti ? torrent_info(env, *ti, e->hash, e->h.get_file_priorities()) : nullptr;
} JCATCH(nullptr)

JF(jstring, getNameFromMagnetUri)(SELF, jstring uri) {
  lt::add_torrent_params p;
  return parse_magnet(str(env, uri), p) ? jstr_or_null(env, p.name) : nullptr;
}

JF(jstring, getSha1FromMagnetUri)(SELF, jstring uri) {
  lt::add_torrent_params p;
  return parse_magnet(str(env, uri), p) ? jstr(env, hash_of(p.info_hashes)) : nullptr;
}

JF(jboolean, addTorrent)(SELF, jstring path, jstring name, jstring save, jboolean, jboolean skip,
                         jobject selected, jboolean seq, jobjectArray trackers) try {
  lt::add_torrent_params p;
  p.ti = load_ti(str(env, path));
  if (!p.ti) return JNI_FALSE;
  if (selected && g_bitset_get) {
    for (int i = 0; i < p.ti->num_files(); ++i)
      p.file_priorities.push_back(env->CallBooleanMethod(selected, g_bitset_get, jint(i))
                                      ? lt::default_priority : lt::dont_download);
  }
  return add(std::move(p), str(env, name), str(env, save), skip, seq, strings(env, trackers));
} JCATCH(JNI_FALSE)

JF(jboolean, addMagnetUriNative)(SELF, jstring uri, jstring name, jstring save, jboolean,
                                 jboolean skip, jboolean seq, jobjectArray trackers) try {
  lt::add_torrent_params p;
  if (!parse_magnet(str(env, uri), p)) return JNI_FALSE;
  return add(std::move(p), str(env, name), str(env, save), skip, seq, strings(env, trackers));
} JCATCH(JNI_FALSE)

JF(void, mergeTorrent)(SELF, jstring path) try {
  auto ti = load_ti(str(env, path));
  auto e = ti ? find(hash_of(ti->info_hashes())) : nullptr;
  if (!e) return;
  vector<string> tr, seeds;
  for (auto& a : ti->trackers()) tr.push_back(a.url);
  for (auto& w : ti->web_seeds()) seeds.push_back(w.url);
  merge(e->h, tr, seeds);
} JCATCH()

JF(void, mergeMagnetUri)(SELF, jstring uri) try {
  lt::add_torrent_params p;
  auto e = parse_magnet(str(env, uri), p) ? find(hash_of(p.info_hashes)) : nullptr;
  if (e) merge(e->h, p.trackers, p.url_seeds);
} JCATCH()

JF(jboolean, saveTorrentFile)(SELF, jstring sha1, jstring path) try {
  auto e = find(env, sha1);
  auto ti = e ? e->h.torrent_file() : nullptr;
  if (!ti) return JNI_FALSE;
  lt::add_torrent_params atp;
  atp.ti = std::const_pointer_cast<lt::torrent_info>(ti);
  for (auto& a : e->h.trackers()) {
    atp.trackers.push_back(a.url);
    atp.tracker_tiers.push_back(a.tier);
  }
  try {
    auto buf = lt::write_torrent_file_buf(atp, lt::write_flags::allow_missing_piece_layer);
    return write_file(str(env, path), buf);
  } catch (const std::exception&) {
    return JNI_FALSE;
  }
} JCATCH(JNI_FALSE)

JF(jobjectArray, getTorrentFilePaths)(SELF, jstring hash) try {
  auto e = find(env, hash);
  auto ti = e ? e->h.torrent_file() : nullptr;
  if (!ti) return nullptr;
  vector<string> v;
  const auto& fs = ti->files();
  for (auto i : fs.file_range())
    if (!fs.pad_file_at(i)) v.push_back(fs.file_path(i));
  return string_array(env, v);
} JCATCH(nullptr)

JF(jboolean, moveStorage)(SELF, jstring hash, jstring path) try {
  return move_storage(find(env, hash), str(env, path));
} JCATCH(JNI_FALSE)

JF(void, addTrackersToAllTorrentsNative)(SELF, jobjectArray urls) try {
  auto v = strings(env, urls);
  for (auto& e : all()) add_trackers(e->h, v);
} JCATCH()

// Not called by the Java side; an open(2) with ParcelFileDescriptor mode bits, fd or -errno.
JF(jint, getNativeFileDescriptor)(JNIEnv* env, jclass, jstring path, jint mode) {
  int acc = (mode & 0x30000000) == 0x30000000 ? O_RDWR : (mode & 0x20000000) ? O_WRONLY : O_RDONLY;
  int fl = acc | ((mode & 0x08000000) ? O_CREAT : 0) | ((mode & 0x04000000) ? O_TRUNC : 0) |
           ((mode & 0x02000000) ? O_APPEND : 0) | O_CLOEXEC;
  int fd = ::open(str(env, path).c_str(), fl, 0666);
  return fd >= 0 ? fd : -errno;
}

// ================================================================ the list

JF(void, lockTorrentList)(SELF) {
  g_list.lock();
  ++t_list_depth;
}

JF(void, unlockTorrentList)(SELF) {
  if (t_list_depth <= 0) return;
  --t_list_depth;
  g_list.unlock();
}

JF(jint, getTorrentCount)(SELF) {
  std::lock_guard<std::mutex> l(g_mx);
  return jint(g_unfin.size() + g_fin.size());
}

JF(jint, getQueuedTorrentCount)(SELF) {
  std::lock_guard<std::mutex> l(g_mx);
  return jint(g_unfin.size());
}

JF(jint, getFinishedTorrentCount)(SELF) {
  std::lock_guard<std::mutex> l(g_mx);
  return jint(g_fin.size());
}

JF(jobject, getSmallTorrentStatus)(SELF, jint pos) try { return small_status(env, at(pos)); } JCATCH(nullptr)
JF(jobject, getSmallTorrentStatusSha1)(SELF, jstring sha1) try { return small_status(env, find(env, sha1)); } JCATCH(nullptr)

JF(jstring, getSha1)(SELF, jint pos) {
  auto e = at(pos);
  return e ? jstr(env, e->hash) : nullptr;
}

JF(jbyte, getTorrentState)(SELF, jint pos) try {
  auto e = at(pos);
  return e ? state_byte(e->h.status()) : jbyte(-1);
} JCATCH(jbyte(-1))

JF(jboolean, isTorrentPaused)(SELF, jint pos) try {
  auto e = at(pos);
  return e && user_paused(e->h.status());
} JCATCH(JNI_FALSE)

JF(jstring, getTorrentName)(SELF, jint pos) try {
  auto e = at(pos);
  return e ? jstr(env, display_name(*e, e->h.status(lt::torrent_handle::query_name))) : nullptr;
} JCATCH(nullptr)

// Swaps the unfinished torrent at pos with its neighbour, in the list and in libtorrent's queue.
static void queue_swap(int pos, int other) {
  std::lock_guard<std::recursive_mutex> ll(g_list);
  std::lock_guard<std::mutex> l(g_mx);
  int q = int(g_unfin.size());
  if (pos < 0 || other < 0 || pos >= q || other >= q) return;
  auto a = g_unfin[pos], b = g_unfin[other];
  std::swap(g_unfin[pos], g_unfin[other]);
  auto qa = a->h.queue_position(), qb = b->h.queue_position();
  if (static_cast<int>(qa) < 0 || static_cast<int>(qb) < 0) return;
  a->h.queue_position_set(qb);
  b->h.queue_position_set(qa);
}

JF(void, queueUpNative)(SELF, jint pos) try { queue_swap(pos, pos - 1); } JCATCH()
JF(void, queueDownNative)(SELF, jint pos) try { queue_swap(pos, pos + 1); } JCATCH()

JF(jboolean, resumeTorrentNative)(SELF, jint pos) try {
  auto e = at(pos);
  if (e) resume_h(e->h);
  return e != nullptr;
} JCATCH(JNI_FALSE)

JF(void, pauseTorrentNative)(SELF, jint pos) try {
  if (auto e = at(pos)) pause_h(e->h);
} JCATCH()

JF(void, pauseAllTorrentsNative)(SELF) try { each(all(), pause_h); } JCATCH()
JF(void, resumeAllTorrentsNative)(SELF) try { each(all(), resume_h); } JCATCH()

JF(void, forceReannounceTorrent)(SELF, jstring sha1) try {
  if (auto e = find(env, sha1)) reannounce(e->h);
} JCATCH()

JF(void, forceReannounceActiveTorrents)(SELF) try {
  for (auto& e : all())
    if (!(e->h.flags() & lt::torrent_flags::paused)) reannounce(e->h);
} JCATCH()

JF(void, forceReannounceAllTorrents)(SELF) try { each(all(), reannounce); } JCATCH()

// ================================================================ the checked selection

static void check(int pos, int how) {  // how: 0 clear, 1 set, 2 toggle
  auto e = at(pos);
  if (!e) return;
  std::lock_guard<std::mutex> l(g_mx);
  bool on = how == 2 ? !g_checked.count(e->hash) : how == 1;
  if (on) g_checked.insert(e->hash);
  else g_checked.erase(e->hash);
}

JF(void, setTorrentChecked)(SELF, jint pos, jboolean set) { check(pos, set ? 1 : 0); }
JF(void, toggleTorrentChecked)(SELF, jint pos) { check(pos, 2); }

JF(jboolean, isTorrentChecked)(SELF, jint pos) {
  auto e = at(pos);
  std::lock_guard<std::mutex> l(g_mx);
  return e && g_checked.count(e->hash);
}

JF(jint, getCheckedTorrentsCount)(SELF) { return jint(checked().size()); }

JF(void, uncheckAllTorrents)(SELF) {
  std::lock_guard<std::mutex> l(g_mx);
  g_checked.clear();
}

JF(void, checkAllTorrents)(SELF) {
  auto v = all();
  std::lock_guard<std::mutex> l(g_mx);
  for (auto& e : v) g_checked.insert(e->hash);
}

JF(void, resumeCheckedTorrentsNative)(SELF) try { each(checked(), resume_h); } JCATCH()
JF(void, pauseCheckedTorrentsNative)(SELF) try { each(checked(), pause_h); } JCATCH()

JF(void, forceRecheckCheckedTorrentsNative)(SELF) try {
  for (auto& e : checked()) recheck(e);
} JCATCH()

JF(void, removeCheckedTorrentsNative)(SELF, jboolean with_data) try { remove_entries(checked(), with_data); } JCATCH()

// ================================================================ the big torrent

JF(void, setBigTorrent)(SELF, jstring sha1) {
  string h = str(env, sha1);
  std::lock_guard<std::mutex> l(g_mx);
  g_big = h;
}

JF(jboolean, isBigTorrentValid)(SELF) try {
  lt::torrent_handle h;
  return big_h(h);
} JCATCH(JNI_FALSE)

JF(jstring, getBigSha1)(SELF) {
  auto e = big();
  return e ? jstr(env, e->hash) : nullptr;
}

JF(jstring, getBigTorrentName)(SELF) try {
  auto e = big();
  return e ? jstr(env, display_name(*e, e->h.status(lt::torrent_handle::query_name))) : nullptr;
} JCATCH(nullptr)

JF(jstring, getBigTorrentOriginalName)(SELF) try {
  lt::torrent_handle h;
  auto ti = big_ti(h);
  if (ti) return jstr(env, ti->name());
  return big_h(h) ? jstr_or_null(env, h.status(lt::torrent_handle::query_name).name) : nullptr;
} JCATCH(nullptr)

JF(void, setBigTorrentNameNative)(SELF, jstring name) {
  auto e = big();
  string n = str(env, name);
  std::lock_guard<std::mutex> l(g_mx);
  if (e) e->name = n;
}

JF(jbyte, getBigTorrentState)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) ? state_byte(h.status()) : jbyte(-1);
} JCATCH(jbyte(-1))

JF(jboolean, isBigTorrentPaused)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) && user_paused(h.status());
} JCATCH(JNI_FALSE)

JF(jboolean, resumeBigTorrentNative)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return JNI_FALSE;
  resume_h(h);
  return JNI_TRUE;
} JCATCH(JNI_FALSE)

JF(jboolean, pauseBigTorrentNative)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return JNI_FALSE;
  pause_h(h);
  return JNI_TRUE;
} JCATCH(JNI_FALSE)

JF(void, removeBigTorrentNative)(SELF, jboolean with_data) try {
  if (auto e = big()) remove_entries({e}, with_data);
} JCATCH()

JF(void, forceBigTorrentRecheckNative)(SELF) try {
  if (auto e = big()) recheck(e);
} JCATCH()

JF(void, forceBigTorrentReannounce)(SELF) try {
  lt::torrent_handle h;
  if (big_h(h)) reannounce(h);
} JCATCH()

JF(jboolean, getBigTorrentHasMetadata)(SELF) try {
  lt::torrent_handle h;
  return big_ti(h) != nullptr;
} JCATCH(JNI_FALSE)

JF(jstring, getBigTorrentMagnetUri)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) ? jstr_or_null(env, lt::make_magnet_uri(h)) : nullptr;
} JCATCH(nullptr)

JF(jobject, getBigTorrentStatus)(SELF) try {
  auto e = big();
  if (!e) return nullptr;
  auto st = e->h.status(Q_ALL | lt::torrent_handle::query_distributed_copies);
  if (!st.handle.is_valid()) return nullptr;
  auto ti = e->h.torrent_file();
  long long down = st.all_time_download > 0 ? st.all_time_download : st.total_done;
  float ratio = down > 0 ? float(double(st.all_time_upload) / down) : 0.f;
  return make(env, C_BIG, jstr(env, display_name(*e, st)), jboolean(user_paused(st)), state_byte(st),
              jfloat(st.progress), jint(st.download_payload_rate), jlong(st.total_wanted_done),
              jlong(st.total_wanted), jboolean(bool(st.errc)), jstr(env, e->hash), jdouble(eta(st)),
              jfloat(ratio), jint(st.upload_payload_rate), jint(ti ? ti->piece_length() : 0),
              jint(ti ? ti->num_pieces() : 0), jint(swarm_seeds(st)), jint(swarm_peers(st)),
              jint(st.num_seeds), jint(st.num_peers - st.num_seeds),
              jfloat(std::max(st.distributed_copies, 0.f)), jlong(st.all_time_upload),
              jint(st.num_pieces), jint(std::chrono::duration_cast<std::chrono::seconds>(st.active_duration).count()),
              jint(std::chrono::duration_cast<std::chrono::seconds>(st.seeding_duration).count()));
} JCATCH(nullptr)

JF(jobject, getBigTorrentDetails)(SELF) try {
  auto e = big();
  return e ? details(env, e) : nullptr;
} JCATCH(nullptr)

JF(jbooleanArray, getBigTorrentPieceProgresses)(SELF) try {
  lt::torrent_handle h;
  if (!big_ti(h)) return nullptr;
  auto st = h.status(lt::torrent_handle::query_pieces);
  int n = st.pieces.size();
  vector<jboolean> v(size_t(n > 0 ? n : 0));
  for (int i = 0; i < n; ++i) v[i] = st.pieces.get_bit(lt::piece_index_t(i));
  jbooleanArray arr = env->NewBooleanArray(jsize(v.size()));
  if (arr) env->SetBooleanArrayRegion(arr, 0, jsize(v.size()), v.data());
  return arr;
} JCATCH(nullptr)

JF(jfloatArray, getBigTorrentFileProgress)(SELF, jfloatArray reuse) try {
  lt::torrent_handle h;
  auto ti = big_ti(h);
  if (!ti) return nullptr;
  auto prog = h.file_progress();
  const auto& fs = ti->files();
  vector<jfloat> v(size_t(fs.num_files()));
  for (auto i : fs.file_range()) {
    auto size = fs.file_size(i);
    size_t k = size_t(static_cast<int>(i));
    v[k] = size > 0 ? float(double(k < prog.size() ? prog[k] : 0) / size) : 1.f;
  }
  jfloatArray arr = reuse && env->GetArrayLength(reuse) == jsize(v.size()) ? reuse : env->NewFloatArray(jsize(v.size()));
  if (arr) env->SetFloatArrayRegion(arr, 0, jsize(v.size()), v.data());
  return arr;
} JCATCH(nullptr)

JF(jstring, getBigTorrentFullPathAtIndex)(SELF, jint idx) try {
  lt::torrent_handle h;
  auto ti = big_ti(h);
  if (!ti || idx < 0 || idx >= ti->num_files()) return nullptr;
  return jstr(env, ti->files().file_path(lt::file_index_t(idx), h.status(lt::torrent_handle::query_save_path).save_path));
} JCATCH(nullptr)

JF(jstring, getBigTorrentStoragePath)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) ? jstr(env, h.status(lt::torrent_handle::query_save_path).save_path) : nullptr;
} JCATCH(nullptr)

JF(jboolean, moveBigTorrentStorageNative)(SELF, jstring path) try { return move_storage(big(), str(env, path)); } JCATCH(JNI_FALSE)

JF(jlong, getBigTorrentRemainingSize)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return 0;
  auto st = h.status();
  return jlong(st.total_wanted - st.total_wanted_done);
} JCATCH(0)

JF(jint, getBigTorrentDownloadLimit)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) ? std::max(h.download_limit(), 0) : 0;
} JCATCH(0)

JF(jint, getBigTorrentUploadLimit)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) ? std::max(h.upload_limit(), 0) : 0;
} JCATCH(0)

JF(void, setBigTorrentDownloadLimit)(SELF, jint v) try {
  lt::torrent_handle h;
  if (big_h(h)) h.set_download_limit(std::max(int(v), 0));
} JCATCH()

JF(void, setBigTorrentUploadLimit)(SELF, jint v) try {
  lt::torrent_handle h;
  if (big_h(h)) h.set_upload_limit(std::max(int(v), 0));
} JCATCH()

JF(jboolean, getBigTorrentDownloadSequentially)(SELF) try {
  lt::torrent_handle h;
  return big_h(h) && (h.flags() & lt::torrent_flags::sequential_download);
} JCATCH(JNI_FALSE)

JF(void, setBigTorrentDownloadSequentially)(SELF, jboolean on) try {
  lt::torrent_handle h;
  if (!big_h(h)) return;
  if (on) h.set_flags(lt::torrent_flags::sequential_download);
  else h.unset_flags(lt::torrent_flags::sequential_download);
} JCATCH()

// Priorities by original file index; onBigFilePrioritiesSet follows from the file_prio_alert
// (at once, through the next alert pass, for a torrent that has no metadata to apply them to).
JF(void, setBigFilePrioritiesNative)(SELF, jbyteArray arr) try {
  auto e = big();
  auto ti = e ? e->h.torrent_file() : nullptr;
  if (!e || !arr) return;
  if (!ti) {
    auto st = e->h.status();
    push(PRIOS, e->hash, string(), state_byte(st), bool(st.flags & lt::torrent_flags::paused));
    return;
  }
  vector<jbyte> b(size_t(env->GetArrayLength(arr)));
  env->GetByteArrayRegion(arr, 0, jsize(b.size()), b.data());
  auto prios = e->h.get_file_priorities();
  prios.resize(size_t(ti->num_files()), lt::default_priority);
  for (size_t i = 0; i < prios.size() && i < b.size(); ++i) prios[i] = lt_prio(b[i]);
  {
    std::lock_guard<std::mutex> l(g_mx);
    e->prio_pending = true;
  }
  e->h.prioritize_files(prios);
} JCATCH()

JF(jobjectArray, getBigTrackerNames)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return nullptr;
  vector<string> v;
  for (auto& a : h.trackers()) v.push_back(a.url);
  return string_array(env, v);
} JCATCH(nullptr)

// Replaces the list: known URLs keep their tier, new ones go into the last tier.
JF(void, setBigTrackerNamesNative)(SELF, jobjectArray names) try {
  lt::torrent_handle h;
  if (!big_h(h)) return;
  auto cur = h.trackers();
  vector<lt::announce_entry> out;
  for (auto& u : strings(env, names)) {
    if (std::any_of(out.begin(), out.end(), [&](const lt::announce_entry& a) { return a.url == u; })) continue;
    auto it = std::find_if(cur.begin(), cur.end(), [&](const lt::announce_entry& a) { return a.url == u; });
    lt::announce_entry ae(u);
    ae.tier = it != cur.end() ? it->tier : std::uint8_t(out.empty() ? 0 : out.back().tier);
    out.push_back(ae);
  }
  h.replace_trackers(out);
} JCATCH()

JF(jobjectArray, getBigTrackerInfo)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return nullptr;
  auto trackers = h.trackers();
  return array_of(env, C_TRACKER, trackers.size(), [&](size_t i) {
    int status, next;
    string msg;
    tracker_state(trackers[i], status, next, msg);
    return make(env, C_TRACKER, jstr(env, trackers[i].url), jint(next), jbyte(status), jstr_or_null(env, msg));
  });
} JCATCH(nullptr)

JF(jobjectArray, getBigPeerInfo)(SELF) try {
  lt::torrent_handle h;
  if (!big_h(h)) return nullptr;
  vector<lt::peer_info> peers;
  h.get_peer_info(peers);
  return array_of(env, C_PEER, peers.size(), [&](size_t i) {
    auto& p = peers[i];
    string ip = p.ip.address().to_string() + ":" + std::to_string(p.ip.port());
    return make(env, C_PEER, jstr(env, ip), jfloat(p.progress), jint(p.down_speed), jint(p.up_speed),
                jstr(env, p.client));
  });
} JCATCH(nullptr)
