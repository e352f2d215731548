package com.pelrovik.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the device's VPN interface, which Robolectric does not provide: the builder keeps the
 * addresses, routes and DNS servers it is given, and establish() hands out a file as the interface,
 * whose descriptor can be detached for the native side to own.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;
    public final List<String> routes = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", null);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implements(ParcelFileDescriptor.class)
    public static class TunDescriptor extends ShadowParcelFileDescriptor {
        // kept open for the native side, which closes the descriptor itself
        private static final List<RandomAccessFile> detached = new ArrayList<>();

        @Implementation
        protected int detachFd() throws Exception {
            File tun = File.createTempFile("tun", null);
            RandomAccessFile file = new RandomAccessFile(tun, "rw");
            detached.add(file);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return fd.getInt(file.getFD());
        }
    }
}
