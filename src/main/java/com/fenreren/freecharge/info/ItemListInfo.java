package com.fenreren.freecharge.info;

/**
 * One row of the item list: image URL, game title and item detail.
 */
public class ItemListInfo {
	private String imgUrl;
	private String title;
	private String detail;

	public ItemListInfo(String imgUrl, String title, String detail) {
		this.imgUrl = imgUrl;
		this.title = title;
		this.detail = detail;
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
}
