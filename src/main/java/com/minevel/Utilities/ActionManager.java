/*
 * Actions are read from a screen's configs under optional key prefixes and run later by
 * reflection. A null action falls back to the caller's generic action.
 */
package com.minevel.Utilities;

import com.minevel.GenericViews.GenericViewController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Runs actions by name: a public method name(ArrayList) of the view, else name() or name(String)
 * of its activity.
 */
public class ActionManager {

	public Action actionFromDictionary(HashMap<String, Object> dictionary) {
		return alternativeActionFromDictionaryWithPrefix(dictionary, "");
	}

	/**
	 * Reads the action under prefix + "a" and its arguments under prefix + "ap", split on "|".
	 */
	public Action alternativeActionFromDictionaryWithPrefix(HashMap<String, Object> dictionary, String prefix) {
		if ((dictionary == null) || (dictionary.get(prefix + "a") == null))
			return null;
		ArrayList<String> args = new ArrayList<String>();
		if (dictionary.get(prefix + "ap") != null)
			args.addAll(Arrays.asList(dictionary.get(prefix + "ap").toString().split("\\|")));
		return new Action(dictionary.get(prefix + "a").toString(), args);
	}

	public void performAction(Action action, GenericViewController view) {
		performAction(action, view, null);
	}

	public void performAction(Action action, GenericViewController view, Action genericAction) {
		if (action == null)
			action = genericAction;
		if (action == null)
			return;
		try {
			// Only a missing method falls through to the activity; any other failure, including an
			// exception thrown inside the called method, is logged and ends the action.
			view.getClass().getMethod(action.name, ArrayList.class).invoke(view, action.args);
			return;
		} catch (NoSuchMethodException ex) {
		} catch (Exception ex) {
			DebugClass.Log("action " + action.name + ": " + ex);
			return;
		}
		try {
			// With arguments, only the first one is passed to the activity as a String, and any
			// others are dropped; getMethod finds only public methods.
			if (action.args.isEmpty()) {
				view.parentActivity.getClass().getMethod(action.name).invoke(view.parentActivity);
			} else {
				Method method = view.parentActivity.getClass().getMethod(action.name, String.class);
				method.invoke(view.parentActivity, action.args.get(0));
			}
		} catch (Exception ex) {
			DebugClass.Log("action " + action.name + ": " + ex);
		}
	}
}
