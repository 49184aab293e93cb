/*
 * Subclasses the Unity player activity so that callbacks also reach receiver classes listed in the
 * manifest. Each overridden callback runs the inherited implementation and hands the same
 * arguments to an ActivityEventsTransferer, which relays them to those receivers. The transferer
 * is created on first use and kept for the activity's lifetime, so every callback reaches the same
 * receiver list and the manifest is scanned once per activity instance. onSaveInstanceState is the
 * one override that notifies receivers before calling super.
 */
package com.jalvator.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

/**
 * Shares its simple name with the Unity superclass, which is why the superclass has to be written
 * fully qualified.
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity
{
	private static final String TAG = UnityPlayerNativeActivity.class.getSimpleName();

	/**
	 * Null until the first callback asks for it.
	 */
	private ActivityEventsTransferer mEventsTransferer = null;

	/**
	 * Creates the transferer on first use and returns that same one afterwards; there is no
	 * locking around the null check.
	 */
	private ActivityEventsTransferer getEventsTransferer()
	{
		if(mEventsTransferer == null)
		{
			mEventsTransferer = new ActivityEventsTransferer(this);
		}

		return mEventsTransferer;
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		// Super runs first, so receivers see the change only after the Unity activity has handled
		// it; most overrides below keep this order.
		super.onWindowAttributesChanged(params);
		getEventsTransferer().onWindowAttributesChanged(params);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
		getEventsTransferer().onApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		getEventsTransferer().onContentChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Receivers are called only after super.onCreate has returned, so they see the activity as
		// the superclass left it.
		getEventsTransferer().onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		getEventsTransferer().onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getEventsTransferer().onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		getEventsTransferer().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Receivers hear of destruction after super.onDestroy has already run.
		getEventsTransferer().onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		getEventsTransferer().onNewIntent(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		getEventsTransferer().onRestart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getEventsTransferer().onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getEventsTransferer().onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// super.onBackPressed may finish the activity; receivers are still told afterwards.
		getEventsTransferer().onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Receivers run before super here, so anything they put into the Bundle is in place before
		// the superclass handles it.
		getEventsTransferer().onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring goes the other way: super restores first, then receivers read the Bundle.
		getEventsTransferer().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getEventsTransferer().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getEventsTransferer().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getEventsTransferer().onPostResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		getEventsTransferer().onUserLeaveHint();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		getEventsTransferer().onLowMemory();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		getEventsTransferer().onUserInteraction();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		getEventsTransferer().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getEventsTransferer().onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		getEventsTransferer().onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		super.onPanelClosed(featureId, menu);
		getEventsTransferer().onPanelClosed(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
		getEventsTransferer().onOptionsMenuClosed(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getEventsTransferer().onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onContextMenuClosed(Menu menu)
	{
		super.onContextMenuClosed(menu);
		getEventsTransferer().onContextMenuClosed(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each onPrepareDialog overload forwards to its own counterpart, so receivers are matched
		// per signature.
		getEventsTransferer().onPrepareDialog(id, dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		super.onPrepareDialog(id, dialog, args);
		getEventsTransferer().onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		getEventsTransferer().onTitleChanged(title, color);
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
		// Forwards the child activity and its new title after super has processed them.
		getEventsTransferer().onChildTitleChanged(childActivity, title);
	}
}
