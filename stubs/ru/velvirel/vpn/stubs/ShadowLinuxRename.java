// Stand-in for the device's rename(2), which Robolectric's libcore leaves a silent no-op: a shadow
// of libcore.io.Linux, named in robolectric.properties, that keeps Robolectric's own file calls
// and moves the file for real, replacing the target at once as rename(2) does.
package ru.velvirel.vpn.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
