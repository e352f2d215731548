/*
 * Java side of a native tun2socks library. Start stores its settings in static fields and hands
 * the VPN interface descriptor to the native run method. Stop asks the native side to terminate,
 * and the native code calls back into logTun2Socks to log. The library loads in the static
 * initializer, so a missing library fails on first use of the class.
 */
package com.welnelin.headertun;

import android.os.ParcelFileDescriptor;
import android.util.Log;

public class Tun2Socks {

	final private static String TAG = "Tun2Socks";
	final private static boolean LOGD = true;
	
	private static boolean mLibLoaded = false;
	private static Thread mThread = null;

	// parameters
	private static ParcelFileDescriptor mVpnInterfaceFileDescriptor;
	private static int mVpnInterfaceMTU;
	private static String mVpnIpAddress;
	private static String mVpnNetMask;
	private static String mSocksServerAddress;
	private static String mUdpgwServerAddress;
	private static boolean mUdpgwTransparentDNS;
	
	static {
		System.loadLibrary("tun2socks");
		mLibLoaded = true;
	}

	public static void Start(
			ParcelFileDescriptor vpnInterfaceFileDescriptor,
			int vpnInterfaceMTU,
			String vpnIpAddress,
			String vpnNetMask,
			String socksServerAddress,
			String udpgwServerAddress,
			boolean udpgwTransparentDNS
			) {

		if (!mLibLoaded)
		{
			System.loadLibrary("tun2socks");
			mLibLoaded = true;
		}

		// set parameters
		mVpnInterfaceFileDescriptor = vpnInterfaceFileDescriptor;
		mVpnInterfaceMTU = vpnInterfaceMTU;
		mVpnIpAddress = vpnIpAddress;
		mVpnNetMask = vpnNetMask;
		mSocksServerAddress = socksServerAddress;
		mUdpgwServerAddress = udpgwServerAddress;
		mUdpgwTransparentDNS = udpgwTransparentDNS;

		// With a null descriptor, Start only stores the settings. detachFd passes ownership of the
		// descriptor to native code, and the native method's return value is discarded.
		if (vpnInterfaceFileDescriptor != null) {
				runTun2Socks(
						vpnInterfaceFileDescriptor.detachFd(),
						mVpnInterfaceMTU,
						mVpnIpAddress,
						mVpnNetMask,
						mSocksServerAddress,
						mUdpgwServerAddress,
						mUdpgwTransparentDNS ? 1 : 0);
		}
	}

	public static void Stop()
	{
        terminateTun2Socks();
	}
	
	// JNI
    public native static int runTun2Socks(
	  int vpnInterfaceFileDescriptor,
	  int vpnInterfaceMTU,
	  String vpnIpAddress,
	  String vpnNetMask,
	  String socksServerAddress,
	  String udpgwServerAddress,
	  int udpgwTransparentDNS
	  );
	  
    public native static void terminateTun2Socks();

    // called from JNI
    public static void logTun2Socks(String level, String channel, String msg) {
    	String logStr = level + "(" + channel + "): " + msg;
    	if (LOGD) {
    		if (level.compareTo("ERROR") == 0) {
    			Log.e(TAG, logStr);
    		} else {
    			Log.d(TAG, logStr);
    		}
    	}
    }

}
