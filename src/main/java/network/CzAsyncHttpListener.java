/*
 * Callback that an asynchronous HTTP request calls with its result string when it finishes.
 */
package network;

public interface CzAsyncHttpListener {
	void onComplete(String result);
}
