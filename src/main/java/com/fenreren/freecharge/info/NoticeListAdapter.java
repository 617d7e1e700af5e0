/*
 * Binds NoticeListInfo entries to rows of the layout given at construction, setting only the title
 * text; each row is the recycled view when one is offered and a fresh inflation otherwise.
 */
package com.fenreren.freecharge.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenreren.rasa.R;

import java.util.ArrayList;

/**
 * Adapter for NoticeListInfo rows; each row shows the notice title.
 */
public class NoticeListAdapter extends ArrayAdapter<NoticeListInfo> {

	private int mResource;
	/**
	 * The list given to ArrayAdapter; getView indexes it by position, so it must stay the same
	 * list the adapter counts.
	 */
	private ArrayList<NoticeListInfo> mList;
	private LayoutInflater mInflater;

	public NoticeListAdapter(Context context, int resource, ArrayList<NoticeListInfo> objects) {
		super(context, resource, objects);
		mResource = resource;
		mList = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(mResource, null);
		}
		TextView title = (TextView)v.findViewById(R.id.fenreren_fc_txt_noticeTitle);
		title.setText(mList.get(position).getTitle());
		return v;
	}
}
