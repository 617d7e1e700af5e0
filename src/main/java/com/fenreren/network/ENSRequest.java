package com.fenreren.network;

import com.fenreren.rasa.R;
import com.fenreren.rasa.RasaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A request to the ENS server. execute() sends generateRequest() and hands the body, with the time
 * it arrived, to processResponse; the delegate hears of completion or failure.
 */
public abstract class ENSRequest {
	public static final String ENSEncoding = "UTF-8";

	public interface Delegate {
		public void requestCompleted(ENSRequest request);
		public void requestFailed(ENSRequest request, Exception e);
	}

	private Delegate delegate;

	public ENSRequest(Delegate delegate) {
		this.delegate = delegate;
	}

	protected StringBuffer generateBaseURL(String page) {
		return new StringBuffer(RasaApplication.sharedApplication().getString(R.string.ens_base_url)).append(page);
	}

	protected void addRequiredHeaders(HttpUriRequest request) {
		request.addHeader("Accept-Charset", ENSEncoding);
	}

	protected abstract HttpUriRequest generateRequest();

	public abstract void processResponse(InputStream in, String isoTime) throws IOException;

	protected void fireComplete() {
		if (delegate != null)
			delegate.requestCompleted(this);
	}

	protected void fireFailed(Exception e) {
		if (delegate != null)
			delegate.requestFailed(this, e);
	}

	/**
	 * Blocks until the response is processed; call it off the UI thread.
	 */
	public void execute() {
		InputStream in;
		String isoTime;
		try {
			HttpResponse response = new DefaultHttpClient().execute(generateRequest());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			isoTime = format.format(new Date());
			in = response.getEntity().getContent();
		} catch (Exception e) {
			fireFailed(e);
			return;
		}
		try {
			// processResponse tells the delegate of its own failure.
			processResponse(in, isoTime);
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
