/*
 * Single-method callback interface whose onStart takes no arguments.
 */
package com.veldetix.sdk;

public interface AFLoadListener {
	public void onStart();
}
