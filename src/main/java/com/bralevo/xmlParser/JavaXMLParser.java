package com.bralevo.xmlParser;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.bralevo.PokerLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the app's XML configuration (res/xml/app_config.xml): one <entry key="..." value="..."/>
 * per setting.
 */
public class JavaXMLParser
{
	private static final String TAG = "JavaXMLParser";
	private static JavaXMLParser instance_ = new JavaXMLParser();
	private Map<String, String> m_mapValues = new HashMap<String, String>();

	public static JavaXMLParser getInstance()
	{
		return instance_;
	}

	public void init(Context context)
	{
		try
		{
			Resources res = context.getResources();
			XmlResourceParser parser = res.getXml(res.getIdentifier("app_config", "xml", context.getPackageName()));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName()))
				{
					m_mapValues.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
				}
				event = parser.next();
			}
			parser.close();
			PokerLog.i(TAG, "init() " + m_mapValues.toString());
		}
		catch (Exception e)
		{
			PokerLog.e(TAG, "init() Exception: " + e.toString());
		}
	}

	/**
	 * False for a missing key or any value other than "true".
	 */
	public boolean GetXMLValueAsBool(String key)
	{
		return Boolean.parseBoolean(m_mapValues.get(key));
	}
}
