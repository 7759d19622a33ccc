/*
 * Holds the four integers of one cell tower reading. They are set once in the constructor and read
 * by JsonDao.getGSRSGeoLocation.
 */
package com.landario.miyou.im.bean;

public class CellTower {
	private int cid;
	private int lac;
	private int mcc;
	private int mnc;

	public CellTower(int cid, int lac, int mcc, int mnc) {
		this.cid = cid;
		this.lac = lac;
		this.mcc = mcc;
		this.mnc = mnc;
	}

	public int getCid() {
		return cid;
	}
	public int getLac() {
		return lac;
	}
	public int getMcc() {
		return mcc;
	}
	public int getMnc() {
		return mnc;
	}
}
