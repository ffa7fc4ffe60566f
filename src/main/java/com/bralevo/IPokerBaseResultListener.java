package com.bralevo;

import android.content.Intent;

/**
 * Receives every activity result of PokerActivity once registered with addListener; each listener
 * checks requestCode itself.
 */
public interface IPokerBaseResultListener
{
	void onListenerResult(int requestCode, int resultCode, Intent data);
}
