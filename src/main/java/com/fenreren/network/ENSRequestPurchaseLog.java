/*
 * Reports a purchase to purchase_log.asp as a GET request. The constructor stores the device, app
 * and item fields, and generateRequest appends them as query parameters to the base URL from the
 * parent ENSRequest, then adds its required headers. processResponse reads the whole body into
 * result and then calls fireComplete; if reading fails, it calls fireFailed and rethrows the
 * exception. getResult returns null until a response has been read.
 */
package com.fenreren.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ENSRequestPurchaseLog extends ENSRequest{
	private String udid;
	private String mdn;
	private int appId;
	private String version;
	private String pcode;
	private int item;
	private String result;
	
	public ENSRequestPurchaseLog(String udid, String mdn, int appId, String version, String pcode, int item, Delegate delegate) {
		super(delegate);
		this.udid = udid;
		this.mdn = mdn;
		this.appId = appId;
		this.version = version;
		this.pcode = pcode;
		this.item = item;
	}

	@Override
	protected HttpUriRequest generateRequest() {		
		StringBuffer sbuf = generateBaseURL("purchase_log.asp");
		
        // If the encoding is rejected, the parameters appended before the failure stay, the rest
        // are skipped, and the request is still built.
        try {
        	sbuf.append("?udid="+URLEncoder.encode(udid, ENSRequest.ENSEncoding));//1		
        	sbuf.append("&mdn="+URLEncoder.encode(mdn, ENSRequest.ENSEncoding));//2		
        	// For example, appId 7 and item 3 give "&appId=7" and, further on, "&item=3&status=0".
        	sbuf.append("&appId="+appId);       	                            //3
        	sbuf.append("&version="+version);               //4
        	sbuf.append("&code="+URLEncoder.encode(pcode, ENSRequest.ENSEncoding)); //5
        	sbuf.append("&item="+item);                                         //6
        	// This request always sends status 0.
        	sbuf.append("&status=0");                                           //7
        } catch (UnsupportedEncodingException e) {}
                        
        HttpGet get = new HttpGet(sbuf.toString());
		addRequiredHeaders(get);

		return get;
	}
	
	@Override
	public void processResponse(InputStream in, String isoTime) throws IOException {
		// The time argument is ignored; only the body is read.
		processResponse(in);
	}
	
	private void processResponse(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// The whole body is decoded at once, in the encoding the request asks for, so a
			// character split between two chunks stays whole.
			for (int n; (n = in.read(b)) != -1; ) {
				out.write(b, 0, n);
			}
			
			result = out.toString(ENSRequest.ENSEncoding);
			
			// Called only after result is set, so the delegate can read getResult inside its
			// callback.
			fireComplete();
		} catch (IOException ex) {
			fireFailed(ex);
			// Rethrown after the delegate is told, so the caller also sees the failure.
			throw ex;
		}
	}
	
	public String getResult() {
		return result;
	}
}
