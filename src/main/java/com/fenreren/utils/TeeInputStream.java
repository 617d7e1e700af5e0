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
				fPos = 0;
				fLen = read(fBuffer);
				if (fLen < 0) {
					fEOF = true;
					return ret;
				}
			}
			ret = ((int) fBuffer[fPos++]) & 0xFF;
		}
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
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
