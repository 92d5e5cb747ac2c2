/*
 * Runs an embedded NanoHTTPD-based web server from JobIntentService work, replacing any server
 * left by an earlier job. Each work intent may carry a PORT, which defaults to the stored
 * preference, plus USE_TLS and a keystore password. startWebServer stops the old server, builds a
 * fresh manager and server, optionally switches it to TLS, then starts it. Server and manager are
 * static so stopWork can be called from outside, and every change to them happens under the class
 * lock.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import fi.iki.elonen.NanoHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPDManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

public class EvbetiaWebServerService extends JobIntentService {
	private static final String TAG = "EvbetiaWebServerService";
	/**
	 * A fixed id, so every enqueued request goes through the same job queue and is handled one at
	 * a time.
	 */
	private static final int JOB_ID = 1;
	/**
	 * Static so stopWork, a static method, can reach the server that a worker-thread job created.
	 */
	private static EvbetiaHTTPD evbetiaHTTPD;
	private static EvbetiaHTTPDManager manager;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, EvbetiaWebServerService.class, JOB_ID, work);
	}

	/**
	 * This does nothing unless a server exists. The manager counter is reset before both
	 * references are cleared. It waits for a start under way on the worker thread.
	 */
	public static synchronized void stopWork() {
		if (evbetiaHTTPD != null) {
			evbetiaHTTPD.stop();
			if (manager != null) {
				manager.resetCounter();
			}
			manager = null;
			evbetiaHTTPD = null;
			AppContext.logger().info(TAG, "stopWebServer successful");
		}
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// The same class lock that stopWork holds, so a start and a stop never interleave.
		synchronized (EvbetiaWebServerService.class) {
			startWebServer(intent);
		}
	}

	private void startWebServer(Intent intent) {
		IAppContext appContext = AppContext.getInstance();
		int port = intent.getIntExtra("PORT",
				appContext.getSharedStore().getPrefWebServerPort());
		boolean useTLS = intent.getBooleanExtra("USE_TLS", false);
		stopWork(); // a server still running from an earlier job is stopped, not dropped
		manager = new EvbetiaHTTPDManager(AppContext.getInstance());
		evbetiaHTTPD = new EvbetiaHTTPD(port, manager);
		try {
			if (!evbetiaHTTPD.isAlive()) {
				// Tags sockets opened on this worker thread for Android traffic accounting, using
				// the thread id as the tag.
				TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
				if (useTLS) {
					String ksPass = intent.getStringExtra("TLS_KEYSTORE_PASSWORD");
					// TLS must be applied before start, so the listening socket is created with
					// the SSL factory.
					makeSecure(ksPass);
				}
				evbetiaHTTPD.start();
				appContext.getLogger().info(TAG, "startWebServer successful");
			}
		} catch (Exception e) {
			appContext.getLogger().error(TAG, "web server start error", e);
			evbetiaHTTPD.stop();
			manager.resetCounter();

			appContext.displaySystemMessage(null, "Web server start error " + e.getMessage(), 0xffff0000);
		}
	}

	/**
	 * A null password becomes an empty char array, and the same password unlocks both the keystore
	 * and its keys. A missing web_server_keystore.bks file throws, and startWebServer reports it.
	 * A null protocol list leaves NanoHTTPD's default protocols.
	 */
	private void makeSecure(String ksPass) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		char[] password = ksPass != null ? ksPass.toCharArray() : new char[0];
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		File file = new File(getFilesDir().getAbsolutePath() + "/web_server_keystore.bks");
		try (InputStream ksStream = new FileInputStream(file)) {
			keyStore.load(ksStream, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		evbetiaHTTPD.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), null);
	}
}
