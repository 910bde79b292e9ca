// What filter.cpp offers the other sources of libclient.
#pragma once

#include <string>
#include <jni.h>
#include <libtorrent/session.hpp>

// Applies the encryption and proxy settings and the IP filter that setEncryption, setProxy and
// processFilterFile received while client_session() was null; client.cpp calls it right after
// creating the session.
void filter_apply_pending(libtorrent::session& s);

// A Java string as UTF-8 ("" for null).
std::string jni_string(JNIEnv* env, jstring s);
