package lib.flashsupport.parser;

import java.util.LinkedHashMap;

/**
 * plist 的 dict：键 → 值（String、Long、Double、Boolean、PListDict 或 PListArray）。
 */
public class PListDict {

	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

	void put(String key, Object value) {
		mValues.put(key, value);
	}

	/**
	 * @return 文字形式的值（数字转成文字），没有该键时为 null
	 */
	public String getString(String key) {
		Object value = mValues.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * @return <true/> 或文字 "true" 为 true，其余（包括没有该键）为 false
	 */
	public boolean getBool(String key) {
		Object value = mValues.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(String.valueOf(value));
	}

	/**
	 * @return 该键的数组，没有或不是数组时为 null
	 */
	public PListArray getPListArray(String key) {
		Object value = mValues.get(key);
		return value instanceof PListArray ? (PListArray) value : null;
	}
}
