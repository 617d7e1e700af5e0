package com.fenreren.freecharge.encryption;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream that copies every chunk read from fIn into fOut.
 */
public class TeeInputStream extends InputStream {
	
    private InputStream fIn;
    private OutputStream fOut;
    private byte[] fBuffer;
    private int fPos;
    private int fLen;
    private boolean fEOF;
        
    // constructor******
    public TeeInputStream(InputStream in, OutputStream out) throws FileNotFoundException
    {
        fIn = in;
        fOut = out;
        fBuffer = new byte[512];
        fPos = 0;
        fLen = 0;
        fEOF = false;
    }
    
    
    // method******
    // 1byte를 읽어서 로컬파일에 쓰는 메소드
    public int read() throws IOException
    {
    	int ch = -1;
    	
    	if (!fEOF) {
    		// The buffer is refilled through read(byte[]), so each 512-byte chunk is copied to
    		// fOut once, not byte by byte.
    		if (fPos >= fLen) {
    			/* 512bytes를 읽어서 로컬파일에 쓰는 메소드로 넘어감*/
    			// Read while the buffer still counts as used up, so read(byte[]) fills it from fIn.
    			fLen = read(fBuffer);
    			fPos = 0;
    			
    			if (fLen < 0) {
    				fEOF = true;
    				return ch;
    			}
    		}
    		// The mask keeps values in the range 0..255, so a 0xFF byte is not taken for end of
    		// stream (-1).
    		ch = fBuffer[fPos++] & 0xff;
    	}
    	
        return ch;
    }
    
    
    
    // InputStream에서 buff를 가져오는 메소드
    public int read(byte[] buff, int off, int len) throws IOException
    {
        // Bytes that read() buffered come first; they were copied to fOut when buffered.
        if (fPos < fLen) {
            int n = Math.min(len, fLen - fPos);
            System.arraycopy(fBuffer, fPos, buff, off, n);
            fPos += n;
            return n;
        }

        int l = fIn.read(buff, off, len);
        
        
        // 파일 저장용 로직
        if (l > 0) 
        {
            // Only bytes actually read are copied. End of stream writes nothing.
            fOut.write(buff, off, l);
        }
        
        
        return l;
    }

    
    public int read(byte[] buff) throws IOException
    {
        return read(buff,  0, buff.length);
    }
    
    
    
    /**
     * fOut is flushed before it is closed.
     */
    public void close() throws IOException
    {
        fIn.close();
        fOut.flush();
        fOut.close();
    }
    

}
