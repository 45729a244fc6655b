/*
 * Thin wrapper that shows an Android ProgressDialog and returns it so the caller can dismiss it
 * later.
 */
package common;

import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
