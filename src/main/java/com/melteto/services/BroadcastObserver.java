/*
 * Shared Observable through which any caller can wake every registered Observer without passing
 * data.
 */
package com.melteto.services;

import java.util.Observable;

public class BroadcastObserver extends Observable {

	private static BroadcastObserver mBroadcastObserver;

	public static BroadcastObserver getInstance() {
		if (mBroadcastObserver == null) {
			mBroadcastObserver = new BroadcastObserver();
		}
		return mBroadcastObserver;
	}

	public void triggerObservers() {
		// Without this flag notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}

}
