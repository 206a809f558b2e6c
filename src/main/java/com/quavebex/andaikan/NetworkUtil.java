/*
 * Reports whether any interface other than loopback is up; it does not check that a remote host
 * can be reached.
 */
package com.quavebex.andaikan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {
	
	/**
	 * @return <i>true</i> if a network interface other than loopback is up, <i>false</i> otherwise.
	 */
	public static boolean isOnline() {
		try {
			Enumeration< NetworkInterface > interfaces = NetworkInterface.getNetworkInterfaces();
			while( interfaces != null && interfaces.hasMoreElements() ) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// The first interface that is up and not loopback decides the answer; a
				// SocketException gives false.
				if( networkInterface.isUp() && ! networkInterface.isLoopback() ) return true;
			}
		} catch( SocketException e ) {}
		return false;
	}
}
