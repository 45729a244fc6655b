/*
 * Runs the app from its launcher as a scripted session rather than as a check. It sets the touch
 * and platform options from system properties, waits for Home and its SN view, then sends each key
 * named in the keys property. After the start, after the intro ends and after every key, show()
 * prints a numbered line naming the top screen, with any toast or showing dialog, and saves a PNG
 * of that screen. The key loop stops early once no screen is left.
 */
package activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import common.GlobalData;
import common.SWMF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app from its launcher with Robolectric as its host, then presses the keys
 * given in -Dkeys, printing each screen and saving its screenshot under target/screens/.
 * Run with: mvn -q test -Dtest=Launch -Dkeys="down enter back" (-Dplatform=1015 for the Alipay
 * channel, -Dtouch=true for the on-screen keys)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Each word accepted in -Dkeys mapped to its Android key code; any other word is reported and
	 * skipped.
	 */
	private static final Map<String, Integer> KEYS = Map.of("up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
			"left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT, "enter", KeyEvent.KEYCODE_ENTER, "back", KeyEvent.KEYCODE_BACK);
	private final File dir = new File("target/screens");
	private Host host;
	private int step = 0;

	@Test
	public void run() throws Exception {
		host = new Host();
		// -Dtouch=true turns on the on-screen keys through TEST_OPEN; without it TEST_TYPE is 0.
		SWMF.TEST_TYPE = Boolean.getBoolean("touch") ? SWMF.TEST_OPEN : 0;
		// Integer.getInteger falls back to the current platform id when -Dplatform is absent or
		// not a number.
		GlobalData.sPlatformId = Integer.getInteger("platform", GlobalData.sPlatformId);
		host.media(3000);
		dir.mkdirs();
		host.start();
		show("start");
		host.waitFor(() -> host.top() instanceof HomeActivity);
		host.waitFor(() -> host.find("TAG_SN") != null);
		show("intro ended");
		// A blank or missing property splits into one empty string, which the isEmpty check skips.
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			if (key.isEmpty()) {
				continue;
			}
			if (host.top() == null) {
				System.out.println("the app has closed");
				break;
			}
			Integer code = KEYS.get(key);
			if (code == null) {
				System.out.println("unknown key " + key + ": use up, down, left, right, enter, back");
				continue;
			}
			host.key(code);
			// let the app run for a second of its time, network included
			long end = System.currentTimeMillis() + 1000;
			// end is measured on the wall clock, so each key gets about one real second whatever
			// simulated time has passed.
			host.waitFor(() -> System.currentTimeMillis() > end);
			show(key);
		}
		host.stop();
	}

	private void show(String what) throws Exception {
		Activity a = host.top();
		// The step is zero-padded to two digits and the label left-aligned in six characters, so
		// step 3 after down prints "[03] down   -> HomeActivity".
		StringBuilder line = new StringBuilder(String.format("[%02d] %-6s -> %s", step, what, a == null ? "(closed)" : a.getClass().getSimpleName()));
		if (ShadowToast.getLatestToast() != null) {
			line.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
			// Resetting clears the latest toast, so the same toast is not printed again on the
			// next step.
			ShadowToast.reset();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is reported: an AlertDialog with its title and
		// message, a ProgressDialog with a note, any other kind not at all.
		if (d != null && d.isShowing()) {
			if (d instanceof AlertDialog) {
				line.append(" | dialog: ").append(org.robolectric.Shadows.shadowOf((AlertDialog) d).getTitle())
						.append(" ").append(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage());
			} else if (d instanceof ProgressDialog) {
				line.append(" | progress shown");
			}
		}
		if (a != null) {
			View root = a.getWindow().getDecorView();
			// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap throws on a
			// zero width or height, as a view has before layout.
			Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// Named by step and screen, for example 02-HomeActivity.png, so a later run overwrites
			// the file of the same step and screen.
			File png = new File(dir, String.format("%02d-%s.png", step, a.getClass().getSimpleName()));
			FileOutputStream out = new FileOutputStream(png);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			line.append(" | ").append(png.getPath());
		}
		System.out.println(line);
		// The step counts every call, the start and the intro's end included.
		step++;
	}
}
