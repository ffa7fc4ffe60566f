package com.bralevo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between maps and JSON objects; nested objects become maps and arrays become lists.
 */
public class JsonUtils
{
	public static JSONObject mapToJson(Map<String, ?> map)
	{
		// JSONObject wraps nested maps and collections itself.
		return new JSONObject(map);
	}

	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.put(key, fromJson(json.get(key)));
		}
		return map;
	}

	private static List<Object> jsonToList(JSONArray array) throws JSONException
	{
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); ++i)
		{
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
			return jsonToMap((JSONObject) value);
		if (value instanceof JSONArray)
			return jsonToList((JSONArray) value);
		return value;
	}
}
