package activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app runs in its host against the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Each test gets a fresh host, which is stopped afterwards.
	 */
	protected Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	/** an intent for a screen with int extras given as name, value, ... */
	protected Intent intent(Class<?> cls, Object... extras) {
		Intent i = new Intent(host.app, cls);
		for (int k = 0; k < extras.length; k += 2) {
			// Extras must come in name/value pairs with Integer values. An odd count throws.
			i.putExtra((String) extras[k], (Integer) extras[k + 1]);
		}
		return i;
	}

	protected int extra(String name) {
		// Returns -1 when the top screen lacks the extra.
		return host.top().getIntent().getIntExtra(name, -1);
	}

	/** the colour at the middle of an image view's picture, as #rrggbb */
	protected static String color(View v) {
		Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		// Alpha is dropped. The view must show a BitmapDrawable.
		return String.format("#%06x", b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff);
	}

	/** a finger pressed on the view and lifted */
	protected void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up are 50 ms apart at (1, 1), with idle between so the press state and handlers
		// run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.idle();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		host.idle();
	}

	/** the view's centre in design coordinates (the screen is 1280x720, scale 1) */
	protected static void assertCentre(View v, int cx, int cy) {
		// One pixel of tolerance covers the int truncation in layout.
		assertEquals(cx, v.getX() + v.getLayoutParams().width / 2f, 1);
		assertEquals(cy, v.getY() + v.getLayoutParams().height / 2f, 1);
	}
}
