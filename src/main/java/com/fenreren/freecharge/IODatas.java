/*
 * Keeps named string values as files in one private directory, encrypting each write and
 * decrypting each read with a single cipher built in the constructor. fileOutput creates a missing
 * file empty before reading it. Both methods swallow IOException, so a caller sees only the value
 * or the initial empty string.
 */
package com.fenreren.freecharge;

import android.content.Context;

import com.fenreren.freecharge.encryption.AES256Crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Stores each value as one line of AES256Crypto output under /data/data/<package>/fenreren/, in
 * this app's own package whichever app is in front.
 */
public class IODatas {
	private Context cntx = null;
	
	private String key = null;
	private AES256Crypto aes = null;
	
	public IODatas(Context c){
		cntx = c;
		
		String thisPackageName = cntx.getPackageName();
		key = "YOUR_AES_KEY";
		
		//암호키 생성
		aes = new AES256Crypto(key);
		
		// FileOutputStream cannot create missing parent directories, so fileInput depends on this
		// directory already existing.
		File file = new File("/data/data/"+thisPackageName+"/fenreren/");
        
        if(!file.exists()){
        	file.mkdirs();
        }
	}
	
	/**
	 * Replaces the whole file, and a failed write gives the caller no sign.
	 */
	public void fileInput(String fName, String data){
		BufferedWriter out;
		
		String thisPackageName = cntx.getPackageName();
		
		try{
			File file = new File("/data/data/"+thisPackageName+"/fenreren/",fName);
			
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));	
			out.write(aes.encrypt(data));
			out.close();
		}catch(IOException e){
			
		}
	}
	
	public String fileOutput(String fName){
		String load = "";
		BufferedReader in;
		
		String thisPackageName = cntx.getPackageName();
		
		try{
			File file = new File("/data/data/"+thisPackageName+"/fenreren/"+fName);
			
			if(!file.exists()){
				fileInput(fName,"");
			}
			
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Reads only the first line, matching the single line that fileInput writes.
			load = in.readLine();
			load = aes.decrypt(load);
			in.close();
		}catch(IOException e){
			
		}
		
		return load;
	}
}
