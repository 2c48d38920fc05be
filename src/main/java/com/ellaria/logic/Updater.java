/*
 * Keeps the game data folder current from a remote server. `checkForUpdates` fetches a version
 * file at most once a day. `VersionListener` compares the server's version with the local copy (or
 * the bundled one) and, when the server is newer, requests the data zip through
 * `DownloadListener`. That listener saves the zip and extracts it into `dataTmp`. A posted
 * runnable then swaps `dataTmp` in as `data`, reloads the packs and refreshes the UI. Every
 * failure is logged through `exceptionHandler` and never rethrown.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.ellaria.core.AppConstants;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Prefs;
import com.ellaria.core.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class Updater {
	private static final String versionFileName = "dataVersion.json";
	private static final String zipFileName = "data.zip";
	private static final String localDataDir = "data";
	private static final String versionFileLocal = localDataDir + "/" + versionFileName;
	private static final String lastCheckTime = "updateCheckTime";
	
	public static String getDataFileContents(String filename) {
	      return getDataFileHandle(filename).readString();
	}
	
	/**
	 * Looks under `data/` in local storage first and falls back to the bundled internal file of
	 * the same name, so downloaded data overrides shipped data.
	 */
	public static FileHandle getDataFileHandle(String filename) {
        String fullName = localDataDir + "/" + filename;
        FileHandle f = Gdx.files.local(fullName);
        if (!f.exists()) {
            f = Gdx.files.internal(fullName);
        }	 
        return f;
	}
	
	/**
	 * Inner (non-static) class, so it needs an `Updater` instance; it reports errors through that
	 * instance's `exceptionHandler`.
	 */
	public class DownloadListener implements Net.HttpResponseListener {

		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			try {
				if (httpResponse.getStatus().getStatusCode() == 200) {
					App.logEvent("dataDownloadSuccessful");
					InputStream in = httpResponse.getResultAsStream();
					FileHandle f = Gdx.files.local("update.zip");
					// `write(false)` overwrites any `update.zip` left from an earlier attempt.
					OutputStream out = f.write(false);
					byte[] bytes = new byte[1024];
					for (int read = in.read(bytes); read != -1; read = in.read(bytes)) { 
					    out.write(bytes, 0, read);
					}
					in.close();
					out.close();
					// Extraction starts from an empty `dataTmp`, whether or not the folder
					// existed.
					FileHandle dir = Gdx.files.local("dataTmp");
					if (dir.exists()) {
						dir.emptyDirectory();
					}
					else {
						dir.mkdirs();
					}
					ZipFile zip = new ZipFile(f.file());
					zip.setPassword(Util.decrypt(AppConstants.ENCRYPTED_REMOTE_DATA_PASSWORD));
					String destPath = dir.file().getCanonicalPath();
					// Every entry is checked before anything is extracted. One entry whose
					// canonical path leaves `dataTmp`, such as `../x`, aborts the whole update
					// with an `IOException`.
					for (Object header : zip.getFileHeaders()) {
						String entryName = ((FileHeader) header).getFileName();
						String entryPath = new File(destPath, entryName).getCanonicalPath();
						if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
							throw new IOException("Zip entry outside target directory: " + entryName);
						}
					}
					zip.extractAll(dir.file().getAbsolutePath());
					// Deleted only after a successful extraction; after a failure the file stays
					// until the next download overwrites it.
					f.delete();
					// The folder swap and pack reload are handed to the app thread through
					// `postRunnable` instead of running inside the HTTP callback.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								FileHandle f = Gdx.files.local("dataTmp");
								if (f.exists()) {
									FileHandle dataDir = Gdx.files.local("data");
									if (dataDir.exists()) {
										// The old `data` folder is removed first so the rename has
										// a free target.
										dataDir.deleteDirectory();
									}
									f.file().renameTo(dataDir.file());	
									// The current pack id is captured before `Packs.init` so the
									// same pack can be selected again afterwards.
									int currentPack = Packs.current().id();
									Packs.init(true);
									App.setPuzzlePack(currentPack, true);
									Packs.get().clearCache();
									ImagePool.shrinkPool();
									App.refreshHelp();
									App.refreshMore();
									App.refreshCategoryMenu();
									// Extract the update message
									f = Gdx.files.local(versionFileLocal);
									PackVersion localPack = PackVersion.load(f.readString());
									// The message is shown only when it is non-empty and no other
									// dialog is open; the version is logged either way.
									if (!localPack.updateMessage.isEmpty()) {
										if (App.getActiveDialog() == null) {
											DialogInfo dialog = new DialogInfo(localPack.updateMessage);
											dialog.show();
										}
									}							
									HashMap<String,String> params = new HashMap<String,String>();
									params.put("newVersion", ""+localPack.version);
									App.logEvent("dataUpdateSuccessful", params);
								}
							}
							catch (Exception ex) {
								exceptionHandler(ex, "dataUpdateStage2Exception");
							}
						}
					});
				}
				else {
					// bad response code
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("responseCode", "" + httpResponse.getStatus().getStatusCode());
					App.logEvent("dataDownloadBadResponseCode", params);
				}
			}
			catch (Exception ex) {
				exceptionHandler(ex, "dataUpdateStage1Exception");
			}
		}

		@Override
		public void failed(Throwable t) {
			exceptionHandler(t,"dataDownloadFailure");
		}

		@Override
		public void cancelled() {
			App.logEvent("dataDownloadCancelled");
			
		}
		
	}
	
	public class VersionListener implements Net.HttpResponseListener {

		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			try {
				if (httpResponse.getStatus().getStatusCode() == 200) {
					App.logEvent("dataVersionCheckSuccessful");
					String text = httpResponse.getResultAsString();
					PackVersion serverPack = PackVersion.load(text);
					FileHandle f = Gdx.files.local(versionFileLocal);
					PackVersion localPack;
					// Uses the local version file when present, otherwise the bundled one.
					if (f.exists()) {
						localPack = PackVersion.load(f.readString());
					}
					else {
						localPack = PackVersion.load(Gdx.files.internal(versionFileLocal).readString());
					}	
					// Strictly newer only: local 5 and server 6 starts a download, while equal
					// versions do nothing.
					if (serverPack.version > localPack.version) {
						// Download new game data
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("localVersion", ""+localPack.version);
						params.put("serverVersion", ""+serverPack.version);
						App.logEvent("newDataDownloadInitiated", params);
						Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
						request.setUrl(AppConstants.Remote_Download_Url(zipFileName));
						Gdx.net.sendHttpRequest(request, new DownloadListener());
					}
				}
				else {
					// Bad response code
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("responseCode", "" + httpResponse.getStatus().getStatusCode());
					App.logEvent("dataVersionCheckBadResponseCode", params);
				}
			}
			catch (Exception ex) {
				exceptionHandler(ex, "dataVersionCheckException");
			}
		}

		@Override
		public void failed(Throwable t) {
			exceptionHandler(t, "dataVersionCheckFailure");
		}

		@Override
		public void cancelled() {
			App.logEvent("dataVersionCheckCancelled");
		}
		
	}
	
	/**
	 * JSON with `version` and `updateMessage`. Unknown fields are ignored, and when
	 * `updateMessage` is absent it keeps its `""` initializer.
	 */
	private static class PackVersion {
		private int version;
		private String updateMessage = "";
		
		public static PackVersion load(String text) {
			Json json = new Json();
			json.setIgnoreUnknownFields(true);
			return json.fromJson(PackVersion.class, text);
		}
	}
	
	void checkForUpdates() {
		try {
			long currentTime = System.currentTimeMillis();
			long lastChecked = Prefs.readLong(lastCheckTime);
			// 86,400,000 ms, which still fits in an int product.
			final long oneDay = 1000 * 60 * 60 * 24; 
			if (currentTime - lastChecked > oneDay) {
				// The time is stored before the request is sent, so a failed or cancelled check
				// still waits a full day before retrying.
				Prefs.writeLong(lastCheckTime, currentTime);
				// Check if newer data is available
				Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
				request.setUrl(AppConstants.Remote_Download_Url(versionFileName));
				Gdx.net.sendHttpRequest(request, new VersionListener());
			}
		}
		catch (Exception ex) {
			exceptionHandler(ex, "updateCheckException");
		}
	}
	
	/**
	 * Logs the throwable's `toString` under the given tag; nothing is rethrown.
	 */
	private void exceptionHandler(Throwable t, String tag) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("exception", t.toString());
		App.logEvent(tag, params);
	}
	
	/**
	 * Acts only when a local version file exists. On desktop the bundled version is read from the
	 * classpath, elsewhere from internal files. When the bundled version is at least the local one
	 * (7 vs 7, for example), the local `data` folder is deleted so reads fall back to the bundled
	 * files.
	 */
	public void internalOrLocal() {
		try {
			FileHandle f = Gdx.files.local(versionFileLocal);
			if (f.exists()) {
				PackVersion local = PackVersion.load(f.readString());
				PackVersion internal;
				if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
					FileHandle classpath = Gdx.files.classpath(versionFileLocal);
					internal = PackVersion.load(classpath.readString());
				}
				else {
					FileHandle internalVersionFile = Gdx.files.internal(versionFileLocal);
					internal = PackVersion.load(internalVersionFile.readString());
				}
				if (internal.version >= local.version) {
					FileHandle dir = Gdx.files.local("data");
					dir.deleteDirectory();
				}
			}
		}
		catch (Exception ex) {
			exceptionHandler(ex, "internalLocalCheckFailure");
		}
	}
}
