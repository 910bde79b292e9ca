// What the sources of libclient share: the engine (client.cpp) and the feeds, IP filter,
// encryption and proxy natives (feeds.cpp, filter.cpp).
#pragma once

#include <jni.h>
#include <libtorrent/session.hpp>

// The one libtorrent session, created by init; null before it and after destroyNative(true).
libtorrent::session* client_session();

// Called by processPendingAlerts on its own (the service executor's) thread, with no lock held:
// delivers the feeds' pending onFeedUpdated callbacks to the service.
void feeds_deliver_updates(JNIEnv* env, jobject service);

// Called by destroyNative(true), after the session state is written: stops the feeds' fetching
// and forgets them.
void feeds_destroy();

// Called where the session state is written and read: each feed's kept items, with those of its
// latest fetch marked, and its last update, under "feeds". addFeed takes back a feed's saved ones.
void feeds_save(libtorrent::entry& state);
void feeds_load(const libtorrent::bdecode_node& state);
