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

// Called by destroyNative(true): stops the feeds' fetching and forgets them.
void feeds_destroy();
