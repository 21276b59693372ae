/*
 * Stands in, under Robolectric, for the device kernel's mkfifo(2) behind android.system.Os.mkfifo:
 * Robolectric leaves libcore's native Linux.mkfifo a no-op, so no pipe would appear. This shadow
 * keeps Robolectric's own ShadowLinux and adds mkfifo, made by the host's mkfifo command with the
 * same mode. src/test/resources/robolectric.properties registers it for every test and start.
 */
package lol.peelr.browser.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class FifoShadow extends ShadowLinux {

    @Implementation
    protected void mkfifo(String path, int mode) throws ErrnoException {
        try {
            Process p = new ProcessBuilder("mkfifo", "-m", Integer.toOctalString(mode), path)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new ErrnoException("mkfifo", OsConstants.EEXIST);
        } catch (java.io.IOException | InterruptedException e) {
            throw new ErrnoException("mkfifo", OsConstants.EIO, e);
        }
    }
}
