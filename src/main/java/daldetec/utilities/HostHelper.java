/*
 * Looks up the local host's address and name through InetAddress, turning an unresolvable host
 * into null instead of an exception.
 */
package daldetec.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostHelper {

	/**
	 * 本机 IP，无法解析时返回 null
	 */
	public static String getLocalHostIP() {
		try {
			// Each call resolves the host again; nothing is cached between calls.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * 本机名，无法解析时返回 null
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
