package com.fenreren.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {
	private InputStream fIn;
	private OutputStream fOut;
	private byte[] fBuffer;
	private int fPos;
	private int fLen;
	private boolean fEOF;

	public TeeInputStream(InputStream is, OutputStream os) throws FileNotFoundException {
		fIn = is;
		fOut = os;
		fBuffer = new byte[512];
		fPos = 0;
		fLen = 0;
		fEOF = false;
	}

	@Override
	public int read() throws IOException {
		int ret = -1;
		if (!fEOF) {
			if (fPos >= fLen) {
				// Read while the buffer still counts as used up, so read(byte[]) fills it from fIn.
				fLen = read(fBuffer);
				fPos = 0;
				if (fLen < 0) {
					fEOF = true;
					return ret;
				}
			}
			ret = fBuffer[fPos++] & 0xFF;
		}
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Bytes that read() buffered come first; they were copied to fOut when buffered.
		if (fPos < fLen) {
			int num = Math.min(len, fLen - fPos);
			System.arraycopy(fBuffer, fPos, b, off, num);
			fPos += num;
			return num;
		}
		int num = fIn.read(b, off, len);
		if (num > 0) {
			fOut.write(b, off, num);
		}
		return num;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public void close() throws IOException {
		fIn.close();
		fOut.flush();
		fOut.close();
	}
}
