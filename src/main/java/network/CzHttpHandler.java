package network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Dispatches download messages to the matching callback based on the message type.
 */
public abstract class CzHttpHandler extends Handler {


    /**
     * Values for Message.what. They must stay distinct, because handleMessage matches on them.
     */
    public static final int MESSAGE_SUCCESS = 1;
    public static final int MESSAGE_ERROR = 2;
    public static final int MESSAGE_CANCEL = 3;
    public static final int MESSAGE_RETRY = 4;
    public static final int MESSAGE_START = 5;
    public static final int MESSAGE_NOSPACE = 6;
    public static final int MESSAGE_PROGRESS = 7;
    public Context context;

    public CzHttpHandler(Context context) {
        this.context = context;
    }

    /**
     * Runs on the looper this handler was built on. msg.obj is the worker's shared CzHttpResponse,
     * and arg1 carries the request id. Unknown codes are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MESSAGE_SUCCESS) {
            onSuccess((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_ERROR) {
            onError((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_CANCEL) {
            onCancel((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_RETRY) {
            onRetry((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_START) {
            onStart((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_NOSPACE) {
            onError((CzHttpResponse) msg.obj);
        } else if (msg.what == MESSAGE_PROGRESS) {
            onProgress((CzHttpResponse) msg.obj);
        }
    }

    /**
     * Method stub to execute when the request is completed. To be overidden by
     * subclass.
     *
     * @param response contains response information
     */
    public abstract void onSuccess(CzHttpResponse response);

    /**
     * Method stub to execute when the request failed or there is not enough
     * space. To be overidden by subclass.
     *
     * @param response contains reponse information
     */
    public abstract void onError(CzHttpResponse response);

    /**
     * Called after every written chunk, so it can fire very often. contentLength is -1 when the
     * server sent no length.
     */
    public abstract void onProgress(CzHttpResponse response);

    /**
     * Method stub to execute when the request is cancelled. To be overidden by
     * subclass.
     *
     * @param response
     */
    public abstract void onCancel(CzHttpResponse response);

    /**
     * callback after retrying Method stub to execute when the request is retried.
     * To be overidden by subclass.
     *
     * @param response
     */
    public abstract void onRetry(CzHttpResponse response);

    /**
     * callback after starting Method stub to execute when the request is started.
     * To be overidden by subclass.
     *
     * @param response
     */
    public abstract void onStart(CzHttpResponse response);
}
