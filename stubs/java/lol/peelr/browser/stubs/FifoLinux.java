package lol.peelr.browser.stubs;

import android.system.ErrnoException;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stands in for the device's mkfifo(2) behind android.system.Os.mkfifo, which Robolectric leaves
 * a no-op: makes the named pipe with the host's libc through JNA. Everything else stays
 * Robolectric's ShadowLinux. Registered for every test in
 * src/test/resources/robolectric.properties (Libcore's one Linux instance keeps its first shadow).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class FifoLinux extends ShadowLinux {
    interface C extends Library {
        int mkfifo(String path, int mode);
    }

    @Implementation
    protected void mkfifo(String path, int mode) throws ErrnoException {
        if (Native.load("c", C.class).mkfifo(path, mode) != 0)
            throw new ErrnoException("mkfifo", Native.getLastError());
    }
}
