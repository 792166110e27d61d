// Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, named in
// robolectric.properties. It records the address, route, DNS and app calls, and establish gives a
// descriptor of a scratch file in place of a tun interface.
package ru.velvirel.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Every call in order, such as "address 172.19.0.1/30", "disallow ru.velvirel.vpn", "establish". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return record("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallow " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        record("establish");
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private VpnService.Builder record(String call) {
        CALLS.add(call);
        return builder;
    }
}
