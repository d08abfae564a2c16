package elbelor.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PortOccupancy {
	// true when something listens on the local port
	public static boolean isPortOpen(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
