// Stand-in for the game's native (C++) side: a Robolectric shadow of the native method
// TPlatformUtils.onJavaCallback, named in robolectric.properties. It keeps and prints each JSON
// string that the Java side hands to the game. TPlatformUtils is a BroadcastReceiver, so this
// shadow extends Robolectric's shadow of it.
package com.dalnelia.tplatform;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(TPlatformUtils.class)
public class NativeGameShadow extends ShadowBroadcastReceiver {

	public static final List<String> received = new ArrayList<String>();

	@Implementation
	protected static void onJavaCallback(String resp) {
		System.out.println("onJavaCallback " + resp);
		received.add(resp);
	}
}
