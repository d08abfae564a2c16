/*
 * Builds Gson instances that write indented, multi-line JSON.
 */
package elbelor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {
	public static Gson createGson() {
		return new GsonBuilder().setPrettyPrinting().create();
	}
}
