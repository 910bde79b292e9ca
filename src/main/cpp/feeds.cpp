// RSS feeds: fetched with libcurl on one background thread, reported through onFeedUpdated.
//
// Each feed keeps every item it has seen (newest fetch first) until cleanFeed. An item is "new"
// when its URL is not among the kept items; each finished fetch queues exactly the new items for
// the next feeds_deliver_updates. cleanFeed drops the kept items that the latest fetch no longer
// contained. The kept items go with the session state (feeds_save, feeds_load), so that a feed
// added again after a restart reports as new only what it has not seen.
#include "client.h"
#include "filter.h"

#include <algorithm>
#include <atomic>
#include <chrono>
#include <condition_variable>
#include <cctype>
#include <cstdlib>
#include <ctime>
#include <map>
#include <memory>
#include <mutex>
#include <regex>
#include <set>
#include <string>
#include <thread>
#include <vector>
#include <strings.h>
#include <curl/curl.h>
#include <libtorrent/bdecode.hpp>
#include <libtorrent/entry.hpp>

namespace {

using Clock = std::chrono::steady_clock;

struct Item {
    std::string url, title, hash;  // hash: 40 lowercase hex, or "" when unknown
};

struct Feed {
    std::string url;
    std::chrono::minutes interval{60};
    Clock::time_point due = Clock::now();
    bool updating = false;
    bool removed = false;
    bool finished = false;            // a fetch finished and is not reported yet
    long long last_updated = 0;       // epoch seconds of the last successful fetch
    std::vector<Item> items;          // all kept items
    std::vector<Item> fresh;          // new items not reported yet
    std::set<std::string> latest;     // URLs in the latest fetch
};

// All state lives on the heap and is never freed, so nothing is torn down under the worker at exit.
struct State {
    std::mutex mutex;
    std::condition_variable wake;
    std::vector<std::shared_ptr<Feed>> feeds;
    std::map<std::string, Feed> saved;  // by URL, from the session state, until addFeed takes it
    std::thread* worker = nullptr;
    std::atomic<bool> stop{false};
};
State& st = *new State;

// ---------------------------------------------------------------- fetching

size_t on_data(char* data, size_t size, size_t n, void* body)
{
    auto* s = static_cast<std::string*>(body);
    if (s->size() > (32u << 20)) return 0;  // refuse feeds above 32 MiB
    s->append(data, size * n);
    return size * n;
}

int on_progress(void*, curl_off_t, curl_off_t, curl_off_t, curl_off_t)
{
    return st.stop ? 1 : 0;
}

bool fetch(const std::string& url, std::string& body)
{
    CURL* c = curl_easy_init();
    if (!c) return false;
    curl_easy_setopt(c, CURLOPT_URL, url.c_str());
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_data);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &body);
    curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, on_progress);
    curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(c, CURLOPT_ACCEPT_ENCODING, "");
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 30L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 120L);
    bool ok = curl_easy_perform(c) == CURLE_OK;
    curl_easy_cleanup(c);
    return ok;
}

// ---------------------------------------------------------------- parsing

void append_utf8(std::string& out, unsigned long cp)
{
    if (cp < 0x80) {
        out += char(cp);
    } else if (cp < 0x800) {
        out += char(0xC0 | cp >> 6);
        out += char(0x80 | (cp & 0x3F));
    } else if (cp < 0x10000) {
        out += char(0xE0 | cp >> 12);
        out += char(0x80 | (cp >> 6 & 0x3F));
        out += char(0x80 | (cp & 0x3F));
    } else {
        out += char(0xF0 | cp >> 18);
        out += char(0x80 | (cp >> 12 & 0x3F));
        out += char(0x80 | (cp >> 6 & 0x3F));
        out += char(0x80 | (cp & 0x3F));
    }
}

// Replaces XML's predefined and numeric entities; unknown ones are left as they are.
std::string decode_entities(const std::string& s)
{
    static const char* const names[][2] = {
        {"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}};
    std::string out;
    for (size_t i = 0; i < s.size(); ++i) {
        size_t semi = s[i] == '&' ? s.find(';', i) : std::string::npos;
        if (semi == std::string::npos || semi - i > 10) {
            out += s[i];
            continue;
        }
        std::string e = s.substr(i + 1, semi - i - 1);
        std::string rep;
        if (e.size() > 1 && e[0] == '#') {
            bool hex = e[1] == 'x' || e[1] == 'X';
            char* end;
            unsigned long cp = std::strtoul(e.c_str() + (hex ? 2 : 1), &end, hex ? 16 : 10);
            if (*end == '\0' && cp > 0 && cp <= 0x10FFFF) append_utf8(rep, cp);
        }
        for (auto& n : names)
            if (e == n[0]) rep = n[1];
        if (rep.empty()) {
            out += s[i];
            continue;
        }
        out += rep;
        i = semi;
    }
    return out;
}

// Element text: CDATA sections are taken verbatim, the rest is entity-decoded; trimmed.
std::string element_text(const std::string& raw)
{
    std::string out;
    size_t p = 0;
    while (p < raw.size()) {
        size_t cd = raw.find("<![CDATA[", p);
        out += decode_entities(raw.substr(p, cd == std::string::npos ? std::string::npos : cd - p));
        if (cd == std::string::npos) break;
        size_t close = raw.find("]]>", cd + 9);
        out += raw.substr(cd + 9, close == std::string::npos ? std::string::npos : close - cd - 9);
        p = close == std::string::npos ? raw.size() : close + 3;
    }
    size_t b = out.find_first_not_of(" \t\r\n");
    return b == std::string::npos ? "" : out.substr(b, out.find_last_not_of(" \t\r\n") + 1 - b);
}

struct Element {
    std::string attrs, content;  // raw
    size_t after = 0;            // position after the element
};

// Finds from `from` on the next element whose local name (prefix ignored) is name.
bool find_element(const std::string& s, size_t from, const char* name, Element& el)
{
    const std::string local(name);
    for (size_t p = s.find('<', from); p != std::string::npos; p = s.find('<', p + 1)) {
        size_t qend = s.find_first_of(" \t\r\n/>", p + 1);
        if (qend == std::string::npos) return false;
        std::string qname = s.substr(p + 1, qend - p - 1);
        size_t colon = qname.find(':');
        if (strcasecmp(qname.substr(colon == std::string::npos ? 0 : colon + 1).c_str(),
                       local.c_str()) != 0)
            continue;
        size_t gt = s.find('>', qend);
        if (gt == std::string::npos) return false;
        bool empty = s[gt - 1] == '/';
        el.attrs = s.substr(qend, gt - qend - (empty ? 1 : 0));
        el.content.clear();
        el.after = gt + 1;
        if (empty) return true;
        size_t search = gt + 1, close;
        for (;;) {
            close = s.find("</" + qname, search);
            size_t cd = s.find("<![CDATA[", search);
            if (cd == std::string::npos || cd > close) break;
            search = s.find("]]>", cd);
            if (search == std::string::npos) return false;
        }
        if (close == std::string::npos) return false;
        el.content = s.substr(gt + 1, close - gt - 1);
        size_t end = s.find('>', close);
        el.after = end == std::string::npos ? s.size() : end + 1;
        return true;
    }
    return false;
}

// The first non-empty text of an element named name in s.
std::string child_text(const std::string& s, const char* name)
{
    Element el;
    std::string text;
    for (size_t p = 0; text.empty() && find_element(s, p, name, el); p = el.after)
        text = element_text(el.content);
    return text;
}

// 40 lowercase hex digits from a 40-hex or 32-base32 info-hash; "" otherwise.
std::string normalize_hash(const std::string& h)
{
    static const char hex[] = "0123456789abcdef";
    std::string out;
    if (h.size() == 40 && std::all_of(h.begin(), h.end(), ::isxdigit)) {
        for (char c : h) out += char(std::tolower(static_cast<unsigned char>(c)));
    } else if (h.size() == 32) {
        unsigned buffer = 0;
        int bits = 0;
        for (char c : h) {
            c = char(std::toupper(static_cast<unsigned char>(c)));
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (v < 0) return "";
            buffer = buffer << 5 | unsigned(v);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                unsigned byte = buffer >> bits & 0xFF;
                out += hex[byte >> 4];
                out += hex[byte & 0xF];
            }
        }
    }
    return out;
}

std::vector<Item> parse_rss(const std::string& doc)
{
    static const std::regex url_attr("\\burl\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", std::regex::icase);
    std::vector<Item> items;
    Element item, enclosure;
    for (size_t p = 0; find_element(doc, p, "item", item); p = item.after) {
        const std::string& s = item.content;
        Item it;
        std::smatch m;
        if (find_element(s, 0, "enclosure", enclosure)
                && std::regex_search(enclosure.attrs, m, url_attr))
            it.url = decode_entities(m[2].matched ? m[2].str() : m[3].str());
        if (it.url.empty()) it.url = child_text(s, "link");
        if (it.url.empty()) continue;
        it.title = child_text(s, "title");
        it.hash = normalize_hash(child_text(s, "infoHash"));
        static const std::regex btih("xt=urn:btih:([0-9a-zA-Z]+)", std::regex::icase);
        if (it.hash.empty() && std::regex_search(it.url, m, btih)) it.hash = normalize_hash(m[1]);
        items.push_back(std::move(it));
    }
    return items;
}

// ---------------------------------------------------------------- the worker

// Merges a successful fetch into the feed; called with the lock held.
void merge(Feed& f, std::vector<Item>& fetched)
{
    std::set<std::string> kept;
    for (const Item& it : f.items) kept.insert(it.url);
    std::vector<Item> added;
    f.latest.clear();
    for (Item& it : fetched) {
        f.latest.insert(it.url);
        if (kept.insert(it.url).second) added.push_back(std::move(it));
    }
    f.fresh.insert(f.fresh.end(), added.begin(), added.end());
    f.items.insert(f.items.begin(), added.begin(), added.end());
    f.last_updated = static_cast<long long>(std::time(nullptr));
    f.finished = true;
}

void run_worker()
{
    std::unique_lock<std::mutex> lock(st.mutex);
    while (!st.stop) {
        std::shared_ptr<Feed> f;
        Clock::time_point next = Clock::time_point::max();
        for (auto& feed : st.feeds) {
            if (feed->due <= Clock::now()) {
                f = feed;
                break;
            }
            next = std::min(next, feed->due);
        }
        if (!f) {
            if (next == Clock::time_point::max()) st.wake.wait(lock);
            else st.wake.wait_until(lock, next);
            continue;
        }
        f->updating = true;
        const std::string url = f->url;
        lock.unlock();
        std::string body;
        bool ok = fetch(url, body);
        std::vector<Item> fetched;
        if (ok) fetched = parse_rss(body);
        lock.lock();
        f->updating = false;
        f->due = Clock::now() + f->interval;
        if (ok && !f->removed) merge(*f, fetched);
    }
}

// Runs fn on the feed at pos, with the lock held; false when pos is out of range.
template <class Fn>
bool with_feed(jint pos, Fn fn)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    if (pos < 0 || size_t(pos) >= st.feeds.size()) return false;
    fn(*st.feeds[size_t(pos)]);
    return true;
}

void request_update(Feed& f)
{
    f.due = Clock::now();
    st.wake.notify_all();
}

void clean(Feed& f)
{
    f.items.erase(std::remove_if(f.items.begin(), f.items.end(),
                      [&](const Item& it) { return !f.latest.count(it.url); }),
        f.items.end());
}

// ---------------------------------------------------------------- Java objects

struct Jni {
    jclass small, big, item, string;
    jmethodID small_init, big_init, item_init, on_feed_updated;
};

const Jni& jni(JNIEnv* env)
{
    static Jni j = [env] {
        auto global = [env](const char* name) {
            jclass local = env->FindClass(name);
            auto g = static_cast<jclass>(env->NewGlobalRef(local));
            env->DeleteLocalRef(local);
            return g;
        };
        Jni r;
        r.small = global("com/welvano/libtorrent/SmallFeedStatus");
        r.big = global("com/welvano/libtorrent/BigFeedStatus");
        r.item = global("com/welvano/libtorrent/FeedItem");
        r.string = global("java/lang/String");
        r.small_init = env->GetMethodID(r.small, "<init>", "(Ljava/lang/String;ZJ)V");
        r.big_init = env->GetMethodID(r.big, "<init>",
            "(Ljava/lang/String;ZJ[Lcom/welvano/libtorrent/FeedItem;)V");
        r.item_init = env->GetMethodID(r.item, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        jclass service = env->FindClass("com/welvano/flud/TorrentDownloaderService");
        r.on_feed_updated = env->GetMethodID(service, "onFeedUpdated",
            "(Ljava/lang/String;Lcom/welvano/libtorrent/BigFeedStatus;)V");
        env->DeleteLocalRef(service);
        return r;
    }();
    return j;
}

// A Java string from feed text, which may be malformed UTF-8: bad bytes become U+FFFD.
jstring new_jstring(JNIEnv* env, const std::string& s)
{
    std::u16string out;
    for (size_t i = 0; i < s.size();) {
        const unsigned char c = static_cast<unsigned char>(s[i]);
        const int n = c < 0x80 ? 0 : c >> 5 == 6 ? 1 : c >> 4 == 14 ? 2 : c >> 3 == 30 ? 3 : -1;
        unsigned long cp = n < 0 ? 0xFFFD : n == 0 ? c : c & (0x3F >> n);
        int j = 1;
        for (; j <= n && i + j < s.size() && (s[i + j] & 0xC0) == 0x80; ++j)
            cp = cp << 6 | (s[i + j] & 0x3F);
        if (j <= n || cp > 0x10FFFF) {
            cp = 0xFFFD;
            j = 1;
        }
        i += size_t(j);
        if (cp >= 0x10000) {
            out += char16_t(0xD800 + ((cp - 0x10000) >> 10));
            out += char16_t(0xDC00 + (cp & 0x3FF));
        } else {
            out += char16_t(cp);
        }
    }
    return env->NewString(reinterpret_cast<const jchar*>(out.data()), jsize(out.size()));
}

jobject new_big_status(JNIEnv* env, const std::string& url, bool updating, long long last,
                       const std::vector<Item>& items)
{
    const Jni& j = jni(env);
    jobjectArray array = env->NewObjectArray(jsize(items.size()), j.item, nullptr);
    for (size_t i = 0; i < items.size(); ++i) {
        jstring u = new_jstring(env, items[i].url);
        jstring t = new_jstring(env, items[i].title);
        jstring h = items[i].hash.empty() ? nullptr : new_jstring(env, items[i].hash);
        jobject o = env->NewObject(j.item, j.item_init, u, t, h);
        env->SetObjectArrayElement(array, jsize(i), o);
        for (jobject r : {jobject(u), jobject(t), jobject(h), o})
            if (r) env->DeleteLocalRef(r);
    }
    jstring jurl = env->NewStringUTF(url.c_str());
    jobject status = env->NewObject(j.big, j.big_init, jurl, jboolean(updating), jlong(last), array);
    env->DeleteLocalRef(jurl);
    env->DeleteLocalRef(array);
    return status;
}

} // namespace

// ---------------------------------------------------------------- hooks for client.cpp

void feeds_deliver_updates(JNIEnv* env, jobject service)
{
    struct Update {
        std::string url;
        bool updating;
        long long last;
        std::vector<Item> items;
    };
    std::vector<Update> updates;
    {
        std::lock_guard<std::mutex> lock(st.mutex);
        for (auto& f : st.feeds) {
            if (!f->finished) continue;
            updates.push_back({f->url, f->updating, f->last_updated, std::move(f->fresh)});
            f->fresh.clear();
            f->finished = false;
        }
    }
    for (const Update& u : updates) {
        env->PushLocalFrame(16);
        jobject status = new_big_status(env, u.url, u.updating, u.last, u.items);
        jstring jurl = env->NewStringUTF(u.url.c_str());
        env->CallVoidMethod(service, jni(env).on_feed_updated, jurl, status);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        }
        env->PopLocalFrame(nullptr);
    }
}

void feeds_save(libtorrent::entry& state)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    libtorrent::entry::list_type& feeds = state["feeds"].list();
    for (auto& f : st.feeds) {
        libtorrent::entry feed;
        feed["url"] = f->url;
        feed["updated"] = libtorrent::entry::integer_type(f->last_updated);
        libtorrent::entry::list_type& items = feed["items"].list();
        for (const Item& it : f->items) {
            libtorrent::entry item;
            item["url"] = it.url;
            item["title"] = it.title;
            item["hash"] = it.hash;
            item["latest"] = libtorrent::entry::integer_type(f->latest.count(it.url));
            items.push_back(std::move(item));
        }
        feeds.push_back(std::move(feed));
    }
}

void feeds_load(const libtorrent::bdecode_node& state)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    st.saved.clear();
    libtorrent::bdecode_node feeds = state.dict_find_list("feeds");
    for (int i = 0; feeds && i < feeds.list_size(); ++i) {
        libtorrent::bdecode_node n = feeds.list_at(i), items;
        if (n.type() != libtorrent::bdecode_node::dict_t) continue;
        Feed& f = st.saved[std::string(n.dict_find_string_value("url"))];
        f.last_updated = n.dict_find_int_value("updated");
        items = n.dict_find_list("items");
        for (int k = 0; items && k < items.list_size(); ++k) {
            libtorrent::bdecode_node it = items.list_at(k);
            if (it.type() != libtorrent::bdecode_node::dict_t) continue;
            f.items.push_back({std::string(it.dict_find_string_value("url")),
                std::string(it.dict_find_string_value("title")),
                std::string(it.dict_find_string_value("hash"))});
            if (it.dict_find_int_value("latest")) f.latest.insert(f.items.back().url);
        }
    }
}

void feeds_destroy()
{
    std::thread* worker;
    {
        std::lock_guard<std::mutex> lock(st.mutex);
        worker = st.worker;
        st.worker = nullptr;
        st.stop = true;
        st.wake.notify_all();
    }
    if (worker) {
        worker->join();
        delete worker;
    }
    std::lock_guard<std::mutex> lock(st.mutex);
    for (auto& f : st.feeds) f->removed = true;
    st.feeds.clear();
    st.stop = false;
}

// ---------------------------------------------------------------- natives

#define FEED_NATIVE(ret, name) \
    extern "C" JNIEXPORT ret JNICALL Java_com_welvano_flud_TorrentDownloaderService_##name

FEED_NATIVE(void, addFeed)(JNIEnv* env, jobject, jstring link, jint minutes)
{
    jni(env);
    static std::once_flag curl_once;
    std::call_once(curl_once, [] { curl_global_init(CURL_GLOBAL_DEFAULT); });
    auto f = std::make_shared<Feed>();
    f->url = jni_string(env, link);
    f->interval = std::chrono::minutes(std::max(1, int(minutes)));
    std::lock_guard<std::mutex> lock(st.mutex);
    auto saved = st.saved.find(f->url);
    if (saved != st.saved.end()) {
        f->items.swap(saved->second.items);
        f->latest.swap(saved->second.latest);
        f->last_updated = saved->second.last_updated;
        st.saved.erase(saved);
    }
    st.feeds.push_back(f);
    if (!st.worker) st.worker = new std::thread(run_worker);
    st.wake.notify_all();
}

FEED_NATIVE(void, removeFeedNative)(JNIEnv*, jobject, jint pos)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    if (pos < 0 || size_t(pos) >= st.feeds.size()) return;
    st.feeds[size_t(pos)]->removed = true;
    st.feeds.erase(st.feeds.begin() + pos);
}

FEED_NATIVE(void, updateFeed)(JNIEnv*, jobject, jint pos)
{
    with_feed(pos, request_update);
}

FEED_NATIVE(void, updateAllFeeds)(JNIEnv*, jobject)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    for (auto& f : st.feeds) request_update(*f);
}

FEED_NATIVE(void, cleanFeed)(JNIEnv*, jobject, jint pos)
{
    with_feed(pos, clean);
}

FEED_NATIVE(void, cleanAllFeeds)(JNIEnv*, jobject)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    for (auto& f : st.feeds) clean(*f);
}

FEED_NATIVE(jint, getFeedCount)(JNIEnv*, jobject)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    return jint(st.feeds.size());
}

FEED_NATIVE(jobject, getSmallFeedStatus)(JNIEnv* env, jobject, jint pos)
{
    Feed copy;
    if (!with_feed(pos, [&](Feed& f) { copy.url = f.url; copy.updating = f.updating;
                                       copy.last_updated = f.last_updated; }))
        return nullptr;
    const Jni& j = jni(env);
    jstring url = env->NewStringUTF(copy.url.c_str());
    jobject status = env->NewObject(j.small, j.small_init, url, jboolean(copy.updating),
                                    jlong(copy.last_updated));
    env->DeleteLocalRef(url);
    return status;
}

FEED_NATIVE(jobject, getBigFeedStatus)(JNIEnv* env, jobject, jint pos)
{
    Feed copy;
    if (!with_feed(pos, [&](Feed& f) { copy = f; })) return nullptr;
    return new_big_status(env, copy.url, copy.updating, copy.last_updated, copy.items);
}

FEED_NATIVE(void, setFeedRefreshIntervalNative)(JNIEnv*, jobject, jint minutes)
{
    std::lock_guard<std::mutex> lock(st.mutex);
    auto interval = std::chrono::minutes(std::max(1, int(minutes)));
    for (auto& f : st.feeds) {
        if (!f->updating) f->due += interval - f->interval;
        f->interval = interval;
    }
    st.wake.notify_all();
}
