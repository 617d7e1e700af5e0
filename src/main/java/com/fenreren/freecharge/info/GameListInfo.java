package com.fenreren.freecharge.info;

/**
 * One row of the game list: image URL, title, detail and download state (dlSeq above zero once
 * downloaded).
 */
public class GameListInfo {
	private String imgUrl;
	private String title;
	private String detail;
	private int dlSeq;

	public GameListInfo(String imgUrl, String title, String detail, int dlSeq) {
		this.imgUrl = imgUrl;
		this.title = title;
		this.detail = detail;
		this.dlSeq = dlSeq;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public int getDlSeq() {
		return dlSeq;
	}
}
