package com.cisco.argento.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerUtils
{
	public static String checkAndFixNullString(String value)
	{
		return (value == null) ? "N/A" : value;
	}

	public static Map<String,String> checkAndFixNullMap(Map<String,String> map)
	{
		return (map == null) ? new HashMap<String,String>() : map;
	}

	// Throws when the map, or any key or value in it, is null so a batch never goes out with nulls
	public void checkNullMap(Map<?,?> map, String name, String where) throws Exception
	{
		if (map == null)
			throw new Exception("NULL " + name + " in " + where);
		for (Map.Entry<?,?> entry : map.entrySet())
		{
			if (entry.getKey() == null || entry.getValue() == null)
				throw new Exception("NULL entry (" + entry.getKey() + ") in " + name + " in " + where);
		}
	}

	public void checkNullList(List<?> list, String name, String where) throws Exception
	{
		if (list == null || list.contains(null))
			throw new Exception("NULL " + (list == null ? "" : "element in ") + name + " in " + where);
	}
}
