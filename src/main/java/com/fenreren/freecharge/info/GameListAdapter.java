/*
 * Adapter that fills each row of a game list from a GameListInfo: it inflates the row layout when
 * no recycled view is given, sets title and detail text, chooses one of two download-state
 * drawables by dlSeq, and loads the row's image from its URL. getView stores the row's image view
 * in the iv1 field before calling downloadFile, which writes into whatever iv1 holds at that
 * moment, so that order must be kept. Count, item and id are read from the list given to the
 * constructor.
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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GameListAdapter extends ArrayAdapter<GameListInfo> {
	
	private Context mContext;
	private int mResource;
	private ArrayList<GameListInfo> mList;
	private LayoutInflater mInflater;
	/**
	 * Shared between getView and downloadFile; it points at the image view of the row currently
	 * being filled.
	 */
	private ImageView iv1;
	
	public GameListAdapter(Context context, int resource, ArrayList<GameListInfo> objects) {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
		mList = objects;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public GameListInfo getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids are not stable when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  View v = convertView;
		GameListInfo info = mList.get(position);
		
		if (v == null) {
			// Only when the list passes no recycled row; a recycled row keeps its old texts and
			// image until they are overwritten below.
			v = mInflater.inflate(mResource, null);
		}
		// A null entry returns the view untouched, so a recycled row still shows its previous
		// game.
		if (info != null) {
			iv1 = (ImageView)v.findViewById(R.id.fenreren_fc_img_gameListImage);
			// Must follow the assignment of iv1 above, or the image would land in the previous
			// row's view.
			downloadFile(info.getImgUrl());
			
			TextView txt1 = (TextView)v.findViewById(R.id.fenreren_fc_txt_gameTitle);
			txt1.setText(info.getTitle());
			TextView txt2 = (TextView)v.findViewById(R.id.fenreren_fc_txt_gameDetail);		
			txt2.setText(info.getDetail());
			
			ImageView iv2 = (ImageView)v.findViewById(R.id.fenreren_fc_img_gameListDown);
			
			// dlSeq above 0 selects the "ok" drawable; 0 or any negative value selects the plain
			// one.
			if (info.getDlSeq() > 0) {
				iv2.setBackgroundResource(R.drawable.fenreren_fc_img_gamedownok);
			} else {
				iv2.setBackgroundResource(R.drawable.fenreren_fc_img_gamedown);
			}
			
		}
		return v;
	}
	
	// Loads the image at fileUrl into iv1; on failure iv1 is left empty, not with a recycled row's image
	void downloadFile(String fileUrl)
    {
        try{

            // The download and decode run synchronously in the calling thread, so getView waits
            // until the image arrives or fails.
            URL imageURL = new URL(fileUrl);
            URLConnection conn = imageURL.openConnection();
            conn.connect();
            
            InputStream is = conn.getInputStream();
    
            BufferedInputStream bis = new BufferedInputStream(is);    
            // decodeStream returns null for data it cannot decode, which also leaves the image
            // view empty.
            Bitmap bitMap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
            iv1.setImageBitmap(bitMap);
          
        }catch (Exception e) {
            iv1.setImageBitmap(null);
        }
    }
}
