package com.fenreren.freecharge.info;

/**
 * One row of the notice list: its title and time.
 */
public class NoticeListInfo {
	private String title;
	private String time;

	public NoticeListInfo(String title, String time) {
		this.title = title;
		this.time = time;
	}

	public String getTitle() {
		return title;
	}
}
