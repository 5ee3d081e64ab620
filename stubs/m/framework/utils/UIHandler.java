// Stand-in for the MobTools UI-thread helper: delivers a message on the main looper to a callback.
package m.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	/**
	 * When the callback returns false, the handler's own handleMessage runs as well (it does
	 * nothing here).
	 */
	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback).sendMessage(msg);
	}
}
