/*
 * Stores byte blobs and bitmaps as a 4-byte length followed by the bytes, reads them back in the
 * same format, and copies one stream to another. writeBitmap and readBitmap pair up through a zero
 * length that stands for no bitmap.
 */
package com.fenreren.freecharge.encryption;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSupport {

	public FileSupport() {
	}

	public static void writeData(DataOutput out, byte[] theData) throws IOException {
		out.writeInt(theData.length);
		out.write(theData);
	}

	public static void writeBitmap(DataOutput out, Bitmap bmap) throws IOException {
		if (bmap == null) {
			out.writeInt(0);
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// PNG is lossless, so the quality 100 has no effect on the stored bytes.
			bmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
			writeData(out, output.toByteArray());
		}
	}

	public static byte[] readData(DataInput in) throws IOException {
		int l = in.readInt();
		byte[] data = new byte[l];
		// readFully blocks until all l bytes arrive and throws at end of stream instead of
		// returning a short array.
		in.readFully(data);
		return data;
	}

	public static Bitmap readBitmap(DataInput in) throws IOException {
		byte[] data = readData(in);
		return (data.length == 0) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static void copyFileStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] data = new byte[256];
		int nread;
		// Copies in 256-byte chunks until read returns -1 or 0; neither stream is closed.
		while ((nread = inputStream.read(data)) > 0) {
			outputStream.write(data, 0, nread);
		}
	}
}
