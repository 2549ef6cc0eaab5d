/*
 * Runs Runnables on the main thread and keeps, for each non-empty key, a count of posted runnables
 * still waiting. postKeyed raises the key's KeyEntry count through acquireEntry and posts the
 * runnable with that entry as the message object. The handler runs the callback, lowers the count
 * and removes the map entry once it reaches zero. The map is reached from any posting thread and
 * the main thread, so every access locks on it.
 */
package org.brilelio.runtime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class KeyedMainThreadRunner {
    /**
     * Maps each key to its entry while at least one runnable under that key is pending.
     */
    private static final Map<String, KeyEntry> entries = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void dispatchMessage(Message message) {
            Runnable callback = message.getCallback();
            if(callback != null) {
                callback.run();
                KeyedMainThreadRunner.KeyEntry entry = (KeyedMainThreadRunner.KeyEntry)message.obj;
                // Posts under the empty key carry no entry.
                if(entry != null) synchronized(KeyedMainThreadRunner.entries) {
                    // The entry is dropped once the last runnable posted under its key has run.
                    --entry.refCount;
                    if(entry.refCount == 0) {
                        String key = entry.key;
                        // If the map holds a different entry for this key, it is put back, so only
                        // this exact entry is removed.
                        KeyedMainThreadRunner.KeyEntry current = KeyedMainThreadRunner.entries.remove(key);
                        if(current != entry) {
                            KeyedMainThreadRunner.entries.put(key, current);
                        }
                    }
                }
            } else {
                super.dispatchMessage(message);
            }

        }
    };

    public static void postKeyed(String key, Runnable runnable) {
        if("".equals(key)) {
            mainHandler.postDelayed(runnable, 0L);
        } else {
            // Uptime plus zero means run as soon as the queue reaches it; the entry travels as the
            // message's object.
            long uptime = SystemClock.uptimeMillis() + 0L;
            KeyedMainThreadRunner.KeyEntry entry = acquireEntry(key);
            mainHandler.postAtTime(runnable, entry, uptime);
        }
    }

    /**
     * Creates the entry on first use and increments under the lock: two posts under "a" give
     * refCount 2, and after both run it falls to 0 and "a" leaves the map.
     */
    private static KeyedMainThreadRunner.KeyEntry acquireEntry(String key) {
        synchronized(entries) {
            KeyedMainThreadRunner.KeyEntry entry = entries.get(key);
            if(entry == null) {
                entry = new KeyedMainThreadRunner.KeyEntry(key);
                entries.put(key, entry);
            }

            ++entry.refCount;
            return entry;
        }
    }

    private static final class KeyEntry {
        int refCount;
        final String key;

        private KeyEntry(String key) {
            this.refCount = 0;
            this.key = key;
        }
    }
}
