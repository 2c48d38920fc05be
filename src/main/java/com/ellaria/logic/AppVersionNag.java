package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.ellaria.core.AppConstants;
import com.ellaria.core.DialogConfirm;

/**
 * Reads the newest app version from the "appVersion" key of the server's dataVersion.json and,
 * when it is newer than APP_VERSION and the build has a store, offers to open the store page.
 */
public class AppVersionNag {
	
	public void versionCheck() {
		if (AppConstants.App_Store_Url().length() == 0)
			return;
		Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
		request.setUrl(AppConstants.Remote_Download_Url("dataVersion.json"));
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				try {
					if (httpResponse.getStatus().getStatusCode() == 200) {
						JsonValue json = new JsonReader().parse(httpResponse.getResultAsString());
						if (isNewer(json.getString("appVersion", ""), AppConstants.APP_VERSION)) {
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									showNag();
								}
							});
						}
					}
				}
				catch (Exception ex) {
					App.logEvent("appVersionCheckException", "exception", ex.toString());
				}
			}
			
			@Override
			public void failed(Throwable t) {
				App.logEvent("appVersionCheckFailure", "exception", t.toString());
			}
			
			@Override
			public void cancelled() {
			}
		});
	}
	
	/**
	 * Compares dotted versions part by part: "1.12.208" is newer than "1.12.207" and "1.2" is not
	 * newer than "1.2.0". An empty server version is never newer.
	 */
	static boolean isNewer(String server, String local) {
		if (server.length() == 0)
			return false;
		String[] s = server.split("\\.");
		String[] l = local.split("\\.");
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			int a = i < s.length ? Integer.parseInt(s[i].trim()) : 0;
			int b = i < l.length ? Integer.parseInt(l[i].trim()) : 0;
			if (a != b)
				return a > b;
		}
		return false;
	}
	
	private void showNag() {
		App.logEvent("appVersionNagShown");
		DialogConfirm dialog = new DialogConfirm("A new version of " + AppConstants.APP_NAME + " is available. Update now?") {
			@Override
			public void select(int id) {
				hide();
				if (id == DialogConfirm.OK) {
					App.logEvent("appVersionNagAccepted");
					Gdx.net.openURI(AppConstants.App_Store_Url());
				}
			}
		};
		dialog.show();
	}
}
