// Stand-in for the cocos2d-x engine's activity, which the game ships and this project can't have:
// a plain Activity with only the member that the project calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;

public class Cocos2dxActivity extends Activity {

	public void showDialog(final String pTitle, final String pMessage) {
		// Shown at once here; cocos2d-x instead posts it through its handler.
		new AlertDialog.Builder(this).setTitle(pTitle).setMessage(pMessage).show();
	}
}
