/*
 * Map of string query parameters with typed getters that parse the stored text on each read. A
 * getter returns its default only when the name is absent. The map also converts to and from a
 * flat key/value array and can be built from a Uri's query string.
 */
package app.text;

import android.net.Uri;

import java.util.Map;

public class QueryParams extends LowerCaseMap<String> {

	public QueryParams() {
	}

	public QueryParams(int initialCapacity) {
		super(initialCapacity);
	}

	public QueryParams(int initialCapacity, float loadFactor){
		super(initialCapacity, loadFactor);
	}

	public boolean has(String name){
		return containsKey(name);
	}

	public boolean getBoolean(String name){
		return getBoolean(name, false);
	}

	/**
	 * The value is parsed as an integer: "0" gives false and "2" gives true, while text such as
	 * "true" makes Integer.parseInt throw NumberFormatException.
	 */
	public boolean getBoolean(String name, boolean defaultValue){
		String value = get(name);
		if(value != null){
			return Integer.parseInt(value) != 0;
		}return defaultValue;
	}
	
	public double getDouble(String name, double defaultValue){
		String value = get(name);
		return value != null ? Double.parseDouble(value) : defaultValue;
	}
	
	public float getFloat(String name, float defaultValue){
		String value = get(name);
		return value != null ? Float.parseFloat(value) : defaultValue;
	}
	
	public int getInt(String name){
		return getInt(name, 0);
	}
	
	public int getInt(String name, int defaultValue) {
		String value = get(name);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	public long getLong(String name, long defaultValue){
		String value = get(name);
		return value != null ? Long.parseLong(value) : defaultValue;
	}
	
	public String getString(String name){
		return get(name);
	}
	
	public String getStringOrDefault(String name, String defaultValue){
		String value = get(name);
		return value != null ? value : defaultValue;
	}
	
	public String getString(String name, String defaultValue){
		return getStringOrDefault(name, defaultValue);
	}
	
	/**
	 * Entries are laid out as key, value, key, value in the map's iteration order, so two entries
	 * give an array of length 4.
	 */
	public String[] toArray(){
		String[] data = new String[size() * 2];
		int i = 0;
		for(Map.Entry<String, String> entry : entrySet()){
			data[i] = entry.getKey();
			data[i+1] = entry.getValue();
			i += 2;
		}return data;
	}
	
	/**
	 * This is the inverse of toArray, and the array must have even length because each step also
	 * reads data[i + 1].
	 */
	public static QueryParams fromArray(String[] data){
		QueryParams queryParams = new QueryParams();
		for(int i=0,l=data.length;i<l;i+=2){
			queryParams.put(data[i], data[i + 1]);
		}return queryParams;
	}

	public static QueryParams fromUri(Uri uri){
		QueryParams queryParams = new QueryParams();
		// For a repeated name, Uri.getQueryParameter returns only its first value.
		for(String name : uri.getQueryParameterNames()){
			queryParams.put(name, uri.getQueryParameter(name));
		}
		return queryParams;
	}
}
