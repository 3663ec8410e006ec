package lib.flashsupport.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * XML 格式 plist 的解析：plist 根元素下的一个值，
 * dict → PListDict，array → PListArray，string/date/data → String，integer → Long，real → Double，
 * true/false → Boolean。
 */
public class PListParser {

	/**
	 * @return 根值（通常是 PListDict）
	 */
	public static Object parse(InputStream in) throws PListException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int type = parser.next();
			while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
				type = parser.next();
			}
			if (type != XmlPullParser.START_TAG || !"plist".equals(parser.getName())) {
				throw new PListException("not a plist");
			}
			nextStart(parser);
			return readValue(parser);
		} catch (XmlPullParserException e) {
			throw new PListException("bad plist: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PListException("cannot read plist: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new PListException("bad plist value: " + e.getMessage(), e);
		}
	}

	/** 跳到下一个开始标签 */
	private static void nextStart(XmlPullParser parser) throws XmlPullParserException, IOException, PListException {
		int type = parser.next();
		while (type != XmlPullParser.START_TAG) {
			if (type == XmlPullParser.END_DOCUMENT || type == XmlPullParser.END_TAG) {
				throw new PListException("missing value");
			}
			type = parser.next();
		}
	}

	/**
	 * 读出当前开始标签表示的值，结束时停在它的结束标签上。
	 */
	private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, PListException {
		String name = parser.getName();
		if ("dict".equals(name)) {
			PListDict dict = new PListDict();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (!"key".equals(parser.getName())) {
					throw new PListException("dict entry without key");
				}
				String key = parser.nextText();
				nextStart(parser);
				dict.put(key, readValue(parser));
			}
			return dict;
		}
		if ("array".equals(name)) {
			PListArray array = new PListArray();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		}
		if ("true".equals(name) || "false".equals(name)) {
			parser.nextTag();
			return "true".equals(name);
		}
		String text = parser.nextText().trim();
		if ("integer".equals(name)) {
			return Long.valueOf(text);
		}
		if ("real".equals(name)) {
			return Double.valueOf(text);
		}
		if ("string".equals(name) || "date".equals(name) || "data".equals(name)) {
			return text;
		}
		throw new PListException("unknown plist element: " + name);
	}
}
