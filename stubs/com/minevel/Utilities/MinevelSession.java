package com.minevel.Utilities;

/**
 * Stand-in for the signed-in session of the sign-in service: it has no actions to run on resume
 * or on exit.
 */
public class MinevelSession {

	public void doOnResume() {
	}

	public void doxActionOnExit() {
	}
}
