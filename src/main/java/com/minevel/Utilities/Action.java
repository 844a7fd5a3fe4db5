package com.minevel.Utilities;

import java.util.ArrayList;

/**
 * An action of a screen: the name of the method to run and its arguments.
 */
public class Action {

	public String name;
	public ArrayList<String> args;

	public Action(String name, ArrayList<String> args) {
		this.name = name;
		this.args = args;
	}
}
