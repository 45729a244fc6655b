package activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;

import common.GlobalData;
import common.GlobalTools;
import common.SWMF;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpPost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateapk.CzUpdateAPK;
import vendor.VendorServer;

/**
 * Android's part, as a device would play it: the stub server on loopback with the settings
 * pointed at it, a wifi network, the app's task on top, surfaces created, and each activity the app
 * starts opened in turn, a finished one giving way to the one beneath it.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final VendorServer server;
	public final File files;
	/** started intents that open no activity of the app (the package installer) */
	public final List<Intent> others = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** the screens that are paused, and of those the ones also stopped */
	private final Set<Object> paused = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Object> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

	public Host() throws Exception {
		files = Files.createTempDirectory("vendor").toFile();
		server = new VendorServer(files);
		// All app traffic goes to the stub server: the API URLs, the download root, and the proxy
		// for any fixed URL.
		CzAsyncHttpGet.CzApiURL = server.apiUrl();
		CzAsyncHttpPost.CzApiURL = server.apiUrl();
		SWMF.DOWNLOAD_SERVER_ROOT = server.url();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		network(ConnectivityManager.TYPE_WIFI);
		// The app's task is reported on top, so foreground checks see the app in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, HomeActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		// what a fresh process has: nothing fetched or bought yet
		SWMF.stopBgm();
		SWMF.TEST_TYPE = 0;
		GlobalData.mysn = null;
		GlobalData.sBoughtAll = 0;
		GlobalData.sPlatformId = 1002;
		GlobalData.gProgress = null;
		CzUpdateAPK.apkDownloading = false;
		PayTask.setPaidForTest(false);
		VideoCatalogActivity.setMapItem(1);
		VideoCatalogActivityAliPay.setMapItem(1);
		// The video data is static, so it is loaded once per process with 10 courses.
		if (GlobalData.videoinfo.isEmpty()) {
			new GlobalData().initVideoInfo(10);
		}
		// Tests read this to record purchases on the server.
		GlobalData.myuuid = GlobalTools.runCheckUUID(app);
	}

	/** type: a ConnectivityManager.TYPE_*, or -1 for no network */
	public void network(int type) {
		// A null active network means offline.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** every medium prepares at once and plays for ms */
	public void media(int ms) {
		// Every data source gets the same duration.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	public void stop() {
		// Screens are closed from the top down, as the system does.
		for (int i = stack.size() - 1; i >= 0; i--) {
			close(stack.get(i));
		}
		stack.clear();
		server.stop();
	}

	/** opens the app at its launcher */
	public void start() {
		open(new Intent(app, BeginActivity.class));
	}

	/** opens a screen as the app does (the constructor set the common values the start sets) */
	public Activity open(Intent intent) {
		push(intent);
		idle();
		return top();
	}

	public Activity open(Class<? extends Activity> cls) {
		return open(new Intent(app, cls));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** a remote key pressed and released on the screen on top */
	public void key(int keyCode) {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
		// The up is sent only if the down left the same screen on top, so it never reaches the
		// next screen.
		if (top() == a) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
		idle();
	}

	/** runs what the main thread has due, and the activity changes it asks for */
	public void idle() {
		// Running the looper may start or finish screens, and their lifecycle posts more work.
		// Each round repeats until nothing changes, and the cap of 20 stops a screen that never
		// settles.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!sync()) {
				return;
			}
		}
	}

	/** lets ms of the app's time pass */
	public void advance(long ms) {
		// Time moves in 50 ms steps so posted work runs in order. A ms that isn't a multiple of 50
		// rounds up, so 120 becomes 150.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			idle();
		}
	}

	/** lets the app run, background threads and network included, until the condition holds */
	public void waitFor(BooleanSupplier condition) {
		// Uses real time with a 15 s limit, because background threads and sockets don't follow
		// the paused looper clock. The looper is moved 10 ms per sleep.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + (top() == null ? "no screen" : top().getClass().getSimpleName()));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			idle();
		}
	}

	public <T extends View> T find(Object tag) {
		// A screen must be on top.
		return top().getWindow().getDecorView().findViewWithTag(tag);
	}

	private void push(Intent intent) {
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			// The paused and stopped sets keep each lifecycle call to once per state.
			if (paused.add(c)) {
				c.pause();
			}
			// A finishing screen is left for close to stop.
			if (!c.get().isFinishing() && stopped.add(c)) {
				c.stop();
			}
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start and resume.
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private void close(ActivityController<? extends Activity> c) {
		if (paused.add(c)) {
			c.pause();
		}
		if (stopped.add(c)) {
			c.stop();
		}
		c.destroy();
	}

	/** @return whether anything changed */
	private boolean sync() {
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			changed = true;
			// An intent without a component, such as the package installer, opens nothing and is
			// kept in others.
			if (next.getComponent() == null) {
				others.add(next);
			} else {
				push(next);
			}
		}
		// Scanning from the top down keeps lower indices valid after a removal.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				close(c);
				stack.remove(i);
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
					// The screen beneath is restarted only if it was stopped. It is then resumed
					// and no longer counts as paused.
					if (stopped.remove(under)) {
						under.restart();
					}
					paused.remove(under);
					under.resume();
				}
				changed = true;
			}
		}
		if (!stack.isEmpty()) {
			// Only the top screen's surfaces are created.
			changed |= createSurfaces(top().getWindow().getDecorView());
		}
		return changed;
	}

	private boolean createSurfaces(View v) {
		boolean created = false;
		// Each surface gets its created callbacks once. The callbacks are copied first in case one
		// adds or removes another.
		if (v instanceof SurfaceView && surfaces.add((SurfaceView) v)) {
			SurfaceView sv = (SurfaceView) v;
			for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
				cb.surfaceCreated(sv.getHolder());
			}
			created = true;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				created |= createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
		return created;
	}
}
