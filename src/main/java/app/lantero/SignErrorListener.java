package app.lantero;

import c.a.a.a.a_2;
import c.a.b.p;
import c.a.b.t;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Only logs the failure; no page is loaded and no alert is shown.
 */
public class SignErrorListener implements p.a_2 {
	
	@Override
	public void a(t error) {
		a_2.a("onErrorResponse: ").append(error.toString()).toString();
		MyApplication.logDebug();
	}

	public SignErrorListener(LanteroWebFragment owner) {}
}
