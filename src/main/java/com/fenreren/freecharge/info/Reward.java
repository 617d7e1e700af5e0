/*
 * Plain data holder for a reward: an item sequence number, an argument string, and a game's name
 * and package, each with a getter and setter and no checks on the values.
 */
package com.fenreren.freecharge.info;

public class Reward {
	private int itemSeq;
	private String arg;
	private String gameNm;
	private String gamePkg;
	
	public int getItemSeq() {
		return itemSeq;
	}

	public void setItemSeq(int itemSeq) {
		this.itemSeq = itemSeq;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}
	
	
	public String getGameNm() {
		return gameNm;
	}

	public void setGameNm(String gameNm) {
		this.gameNm = gameNm;
	}


	public String getGamePkg() {
		return gamePkg;
	}

	public void setGamePkg(String gamePkg) {
		this.gamePkg = gamePkg;
	}	
}
