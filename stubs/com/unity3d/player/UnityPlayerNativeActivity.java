/*
 * Stand-in for the Unity engine's native activity (the engine is not rebuilt here): it makes
 * itself UnityPlayer.currentActivity when created and shows a plain view where the engine would
 * draw the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		View surface = new View(this);
		surface.setBackgroundColor(Color.BLACK);
		setContentView(surface);
	}
}
