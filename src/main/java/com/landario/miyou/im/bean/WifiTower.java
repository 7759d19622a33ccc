/*
 * Holds one Wi-Fi access point's mac string for JsonDao.getWifiGeoLocation.
 */
package com.landario.miyou.im.bean;

public class WifiTower {
	private String mac;

	public WifiTower(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}
}
