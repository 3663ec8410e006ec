package lib.flashsupport.parser;

import java.util.ArrayList;

/**
 * plist 的 array。
 */
public class PListArray {

	private final ArrayList<Object> mValues = new ArrayList<>();

	void add(Object value) {
		mValues.add(value);
	}

	public int size() {
		return mValues.size();
	}

	/**
	 * @return 第 index 项的 dict，不是 dict 时为 null
	 */
	public PListDict getPListDict(int index) {
		Object value = mValues.get(index);
		return value instanceof PListDict ? (PListDict) value : null;
	}
}
