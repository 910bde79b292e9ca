/*
 * Maps file names and extensions to MIME types and categories using a table loaded lazily from a
 * raw properties resource. Each public lookup loads the table on first use through the
 * synchronized loadMimeTypes, which builds a complete HashMap and only then publishes it through
 * the volatile sMimeTypes. Extension lookups lowercase the key with Locale.ROOT and fall back to
 * null or NONE for unknown, empty or null input. isMimeTypeKnown instead scans every stored type
 * against a wildcard pattern.
 */
package com.welvano.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.welvano.flud.R;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public final class MimeTypeHelper {
	public static final String ALL_MIME_TYPES = "*/*";

	private MimeTypeHelper() {
	}

	private static final String TAG = "MimeTypeHelper";
	/**
	 * Null until a load succeeds; volatile so a thread checking it outside the lock sees the
	 * finished map.
	 */
	private static volatile Map<String, MimeTypeInfo> sMimeTypes;

	public enum MimeTypeCategory {
		NONE, SYSTEM, APP, BINARY, TEXT, DOCUMENT, EBOOK, MAIL, COMPRESS, EXEC, DATABASE, FONT, IMAGE, AUDIO, VIDEO, SECURITY
	}

	public static boolean isMimeTypeKnown(Context context, String mimeType) {
		if (sMimeTypes == null) {
			loadMimeTypes(context);
		}
		if (mimeType != null) {
			for (MimeTypeInfo info : sMimeTypes.values()) {
				if (info.mMimeType.matches(convertToRegExp(mimeType))) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getMimeType(Context context, File file) {
		if (sMimeTypes == null) {
			loadMimeTypes(context);
		}
		String result = null;
		// Directories have no type; other files are looked up by name only.
		if (file.isDirectory()) {
			result = null;
		} else {
			result = getMimeTypeFromExtension(file);
		}
		return result;
	}
	
	@Nullable
	public static String getMimeType(Context context, String filename) {
		if (sMimeTypes == null) {
			loadMimeTypes(context);
		}
		return getMimeTypeFromExtension(filename);
	}

	@Nullable
	private static String getMimeTypeFromExtension(File file) {
		return getMimeTypeFromExtension(file.getName());
	}

	@Nullable
	private static String getMimeTypeFromExtension(String fileName) {
		String result = null;
		if (fileName != null && !fileName.isEmpty()) {
			// With no dot, lastIndexOf gives -1, so the whole name is used: "txt" looks up "txt",
			// "a.tar.gz" looks up "gz", and "name." yields an empty extension and null.
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			if (ext.isEmpty()) {
				result = null;
			} else {
				MimeTypeInfo info = sMimeTypes.get(ext.toLowerCase(Locale.ROOT));
				if (info == null) {
					result = null;
				} else {
					result = info.mMimeType;
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	public static MimeTypeCategory getCategoryFromExt(Context context, String ext) {
		MimeTypeCategory result = MimeTypeCategory.NONE;
		// Without a context there is no way to load the table, so NONE is returned instead.
		if (context == null && sMimeTypes == null) {
			result = MimeTypeCategory.NONE;
		} else {
			if (sMimeTypes == null) {
				loadMimeTypes(context);
			}
			if (ext != null) {
				MimeTypeInfo info = sMimeTypes.get(ext.toLowerCase(Locale.ROOT));
				if (info != null) {
					result = info.mCategory;
				} else {
					result = MimeTypeCategory.NONE;
				}
			} else {
				result = MimeTypeCategory.NONE;
			}
		}
		return result;
	}

	public static MimeTypeCategory getCategory(Context context, File file) {
		MimeTypeCategory result = MimeTypeCategory.NONE;
		if (context == null && sMimeTypes == null) {
			result = MimeTypeCategory.NONE;
		} else {
			if (sMimeTypes == null) {
				loadMimeTypes(context);
			}
			if (file.isDirectory()) {
				result = MimeTypeCategory.NONE;
			} else {
				// getExtension gives null for a name with no dot or only a leading dot, which maps
				// to NONE here; ".bashrc" is NONE, though getMimeType would look up "bashrc".
				result = getCategoryFromExt(context, MimeTypeHelper.getExtension(file.getName()));
			}
		}
		return result;
	}
	
	/**
	 * Examples: "a.b.c" gives "c", ".hidden" gives null, "file." gives an empty string.
	 */
	public static String getExtension(String name) {
		String result = null;
		int i = name.lastIndexOf('.');

		if (i == -1 || i == 0) {
			result = null;
		} else {
			result = name.substring(i + 1);
		}
		return result;
	}

	public static synchronized void loadMimeTypes(Context context) {
		// Rechecked under the lock so threads that raced past the unlocked null check load the
		// table only once.
		if (sMimeTypes == null) {
			try {
				Properties properties = new Properties();
				InputStream in = context.getResources().openRawResource(R.raw.mime_types);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
				// Filled before it is published, so readers that skip the lock see a whole table.
				Map<String, MimeTypeInfo> mimeTypes = new HashMap<String, MimeTypeInfo>(properties.size());
				Enumeration<Object> e = properties.keys();
				while (e.hasMoreElements()) {
					// Each entry is handled on its own, so a malformed line is skipped without
					// aborting the whole load.
					try {
						String key = (String) e.nextElement();
						String value = properties.getProperty(key);
						// Values have the form category|type; the pipe is escaped because split
						// takes a regex. "IMAGE | image/png" gives category IMAGE and type
						// "image/png" after trimming; an unknown category or missing pipe throws
						// and the entry is dropped.
						String[] tvalues = value.split("\\|");
						MimeTypeInfo info = new MimeTypeInfo();
						info.mCategory = MimeTypeCategory.valueOf(tvalues[0].trim());
						info.mMimeType = tvalues[1].trim();
						mimeTypes.put(key, info);
					} catch (Exception pe) {
					}
				}
				sMimeTypes = mimeTypes;
			} catch (Exception e) {
				// The field stays null after a failure, so the next lookup tries to load again.
				Log.e(TAG, "Fail to load mime types raw file.", e);
			}
		}
	}

	private static String convertToRegExp(String mimeTypePattern) {
		return Pattern.quote(mimeTypePattern).replace("*", "\\E.*\\Q");
	}

	/**
	 * One table value; equals and hashCode both compare category and type.
	 */
	private static class MimeTypeInfo {
		public MimeTypeCategory mCategory;
		public String mMimeType;

		MimeTypeInfo() {
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mCategory == null) ? 0 : mCategory.hashCode());
			result = prime * result
					+ ((mMimeType == null) ? 0 : mMimeType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (this == obj) {
				result = true;
			} else if (obj == null) {
				result = false;
			} else if (getClass() != obj.getClass()) {
				result = false;
			} else {
				MimeTypeInfo other = (MimeTypeInfo) obj;
				if (mCategory != other.mCategory) {
					result = false;
				} else if (mMimeType == null) {
					if (other.mMimeType != null) {
						result = false;
					} else {
						result = true;
					}
				} else if (!mMimeType.equals(other.mMimeType)) {
					result = false;
				} else {
					result = true;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			return "MimeTypeInfo [mCategory=" + mCategory + ", mMimeType="
					+ mMimeType + "]";
		}
	}

}
