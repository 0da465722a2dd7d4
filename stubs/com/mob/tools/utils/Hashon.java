// Stand-in for the Mob SDK's Hashon: JSON to a HashMap, handed on to Gson.
package com.mob.tools.utils;

import com.google.gson.Gson;

import java.util.HashMap;

public class Hashon {

	/** The JSON object as a map, numbers as Double; null when it is not a JSON object. */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return new Gson().fromJson(json, HashMap.class);
		} catch (Throwable t) {
			return null;
		}
	}
}
