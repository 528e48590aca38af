/*
 * Reads screen_config.xml from the classpath with a DOM parser and turns each config element into
 * a BaseCfg. Each BaseCfg holds the element's id, description, module and route text, and their
 * attributes. ScreenCfg1 builds images from this list and matches images against it.
 */
package com.valtetor.screen;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScreenData {
	/*
	 * Get screen data from Screen_config.Xml, Return as the List
	 */
	public List<BaseCfg> getCfgFromXml() {
		List<BaseCfg> list = new ArrayList<BaseCfg>();
		InputStream inStream = null;

		// resolve the xml
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// If the resource is absent this returns null, and builder.parse then throws
			// IllegalArgumentException, which none of the catch blocks handles.
			inStream = this.getClass().getResourceAsStream("/assets/screen_config.xml");

			Document document = builder.parse(inStream);

			Element rootElement = document.getDocumentElement();
			// Matches config elements at any depth in document order, so the list order follows
			// the file.
			NodeList configsList = rootElement.getElementsByTagName("config");

			for (int i = 0; i < configsList.getLength(); i++) {
				BaseCfg screenCfg = new BaseCfg();
				// get id of config
				Element element = (Element) configsList.item(i);
				// A missing attribute comes back as an empty string, which ScreenCfg1 cannot parse
				// as an int.
				String id = element.getAttribute("id");
				screenCfg.setmID(id);

				// get description of config
				Element desElement = (Element) element.getElementsByTagName("des").item(0);
				// Only the first des, mod and route element is read, and only its first child's
				// value; a config without one of these throws NullPointerException, which is not
				// caught.
				String des = desElement.getFirstChild().getNodeValue();
				screenCfg.setmDes(des);

				// get module of config
				Element modeElements = (Element) element.getElementsByTagName("mod").item(0);
				String module = modeElements.getFirstChild().getNodeValue();
				screenCfg.setmMod(module);
				String modVer = modeElements.getAttribute("ver");
				screenCfg.setmModVer(modVer);

				// get route of config
				Element routeElement = (Element) element.getElementsByTagName("route").item(0);
				String route = routeElement.getFirstChild().getNodeValue();
				screenCfg.setmRoute(route);
				String routeVer = routeElement.getAttribute("ver");
				screenCfg.setmRouteVer(routeVer);
				String routeType = routeElement.getAttribute("type");
				screenCfg.setmRouteType(routeType);

				list.add(screenCfg);
			}

		} catch (IOException e) {
			// The list comes back empty on these errors, since they occur while the parser is
			// built or while parsing, before any config is added.
			e.printStackTrace();

		} catch (SAXException e) {
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Keeps every value as raw text, and ScreenCfg1 converts the id, module and route when it
	 * needs them. Because it is an inner class, each instance is bound to a ScreenData object.
	 */
	public class BaseCfg {
		private String mID;
		private String mDes;
		private String mMod;
		private String mModVer;
		private String mRoute;
		private String mRouteVer;
		private String mRouteType;

		public String getmID() {
			return mID;
		}

		public void setmID(String mID) {
			this.mID = mID;
		}

		public String getmDes() {
			return mDes;
		}

		public void setmDes(String mDes) {
			this.mDes = mDes;
		}

		public String getmMod() {
			return mMod;
		}

		public void setmMod(String mMod) {
			this.mMod = mMod;
		}

		public String getmModVer() {
			return mModVer;
		}

		public void setmModVer(String mModVer) {
			this.mModVer = mModVer;
		}

		public String getmRoute() {
			return mRoute;
		}

		public void setmRoute(String mRoute) {
			this.mRoute = mRoute;
		}

		public String getmRouteVer() {
			return mRouteVer;
		}

		public void setmRouteVer(String mRouteVer) {
			this.mRouteVer = mRouteVer;
		}

		public String getmRouteType() {
			return mRouteType;
		}

		public void setmRouteType(String mRouteType) {
			this.mRouteType = mRouteType;
		}
	}
}
