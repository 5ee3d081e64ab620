/*
 * Wires the cocos2d-x launcher activity to the platform bridge. onCreate hands the activity on
 * before registering the storage receiver, and onDestroy unregisters that same receiver object
 * before the activity is torn down.
 */
package com.dalnelia.tplatform;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sdk.union.IAPChinaUnicomHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It hands itself to TPlatformUtils and IAPChinaUnicomHelper, and lets
 * TPlatformUtils hear the storage mount and unmount broadcasts while it lives.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TPlatformUtils.prepare(this);
		IAPChinaUnicomHelper.init(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Mount and unmount intents carry a file: URI for the volume, and a filter without a data
		// scheme matches no intent that has data, so this line is what lets the broadcasts
		// through.
		filter.addDataScheme("file");
		registerReceiver(TPlatformUtils.getInstance(), filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(TPlatformUtils.getInstance());
		super.onDestroy();
	}
}
