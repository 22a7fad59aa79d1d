/*
 * Callback that reports a new integer position to a listener.
 */
package com.mivorio.dev295341.app341407;

public interface PositionListener
{
	abstract void onPositionChanged(int i);
}
