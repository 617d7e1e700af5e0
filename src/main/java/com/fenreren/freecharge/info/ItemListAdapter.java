/*
 * Binds ItemListInfo entries into list rows: getView reuses the offered row or inflates the layout
 * given at construction, then fills the row's image, title and detail from that position's entry.
 * The image is fetched from its URL and decoded each time a row is bound, with nothing cached
 * between calls.
 */
package com.fenreren.freecharge.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreren.rasa.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Adapter for ItemListInfo rows: the image loaded from its URL, the game title and the item.
 */
public class ItemListAdapter extends ArrayAdapter<ItemListInfo> {

	private int mResource;
	/**
	 * The same list handed to ArrayAdapter, so getView reads entries from the list whose size the
	 * adapter reports as its count.
	 */
	private ArrayList<ItemListInfo> mList;
	private LayoutInflater mInflater;

	public ItemListAdapter(Context context, int resource, ArrayList<ItemListInfo> objects) {
		super(context, resource, objects);
		mResource = resource;
		mList = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ItemListInfo info = mList.get(position);
		if (v == null) {
			v = mInflater.inflate(mResource, null);
		}
		ImageView image = (ImageView)v.findViewById(R.id.fenreren_fc_img_itemListTitleImage);
		image.setImageBitmap(loadImage(info.getImgUrl()));
		TextView title = (TextView)v.findViewById(R.id.fenreren_fc_txt_itemTitle);
		title.setText(info.getTitle());
		TextView detail = (TextView)v.findViewById(R.id.fenreren_fc_txt_itemDetail);
		detail.setText(info.getDetail());
		return v;
	}

	// The image at fileUrl, or null when it can't be had
	private static Bitmap loadImage(String fileUrl) {
		try {
			InputStream is = new URL(fileUrl).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
