/*
 * Stores program settings as XML files in JHLED/program under external storage: it lists the files
 * with their text, reads one into a ProgFile and writes a ProgFile back. The constructor fixes,
 * and creates if needed, the directory every other method builds its paths from. writeProgXml
 * builds the whole document in memory with Android's XmlSerializer and then writes it out;
 * parseProgFile reads it with DOM, finding each element by tag name anywhere under <program>, so
 * the two must agree on tag and attribute names. Parse errors are printed rather than thrown.
 */
package com.valtetor.prog;

import android.os.Environment;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ParseProgXml {
	private String mDirectory;

	public ParseProgXml() {
		// The primary shared storage directory; the program folder is fixed here once without a
		// trailing slash, so other methods add "/" before each file name.
		File sd = Environment.getExternalStorageDirectory();
		mDirectory = sd.getPath() + "/JHLED/program";

		File file = new File(mDirectory);
		if (!file.exists()) {
			// Missing parents, JHLED itself on a new phone, are created too.
			file.mkdirs();
		}
	}

	//return normal file name without extern name
	public static String getFileNameNoEx(String filename) {
		// Null or empty names come back unchanged; otherwise everything from the last dot is cut,
		// so "a.b.xml" gives "a.b", ".xml" gives an empty string and a name with no dot is
		// returned as is.
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	/**
	 * Returns null for a missing file; otherwise an entry named without extension, whose text is
	 * that of the first <text> element anywhere in the file, left null when that element is empty.
	 * A parse failure is printed and the entry keeps only its name.
	 */
	private viewList getViewList(String fileName) {
		File file = new File(mDirectory + "/" + fileName);
		if (!file.exists()) {
			return null;
		}
		viewList lst = new viewList();
		lst.setmFileName(getFileNameNoEx(fileName));

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);

			Element root = document.getDocumentElement();
			Element intelEleNode = (Element) root.getElementsByTagName("text")
					.item(0);
			if (intelEleNode.getFirstChild() != null) {
				lst.setmImageText(intelEleNode.getFirstChild().getNodeValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return lst;
	}

	public List<viewList> getViewListData() {
		List<viewList> listData = null;

		File file = new File(mDirectory);
		// listFiles gives null when the directory cannot be listed, and then null is returned
		// instead of a list. Every entry, whatever its extension or type, is passed to
		// getViewList, in the order listFiles returns.
		File[] files = file.listFiles();
		if (files != null) {
			listData = new ArrayList<viewList>();
			for (int i = 0; i < files.length; i++) {
				listData.add(getViewList(files[i].getName()));
			}
		}

		return listData;
	}
	
	public boolean isFileExists(String fileName){
		// The .xml extension is appended here, so callers pass the base name, as parseProgFile and
		// writeProgXml also expect.
		File file = new File(mDirectory + "/" + fileName + ".xml");

		return file.exists();
	}

	public ProgFile parseProgFile(String fileName) {
		ProgFile pFile = null;
		File file = new File(mDirectory + "/" + fileName + ".xml");
		if (!file.exists()) {
			return pFile;
		}
		if(!isFileExists(fileName))
			return pFile;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("program");
			// A fresh ProgFile is made for every <program>, so only the last one is returned;
			// writeProgXml writes exactly one.
			for (int i = 0; i < nodelist.getLength(); i++) {
				pFile = new ProgFile();
				Element intelEleNode;
				Element programEleNode = (Element) nodelist.item(i);

				// get intellayout
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"intellayout").item(0);
				if (intelEleNode.getFirstChild() != null) {
					// A value that is not a decimal integer throws NumberFormatException out of
					// this method, since only parser and I/O exceptions are caught.
					pFile.setmLayout(Integer.valueOf(intelEleNode
							.getFirstChild().getNodeValue()));
				}

				// get border
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"border").item(0);
				// getAttribute returns an empty string for a missing attribute, so absent
				// attributes replace ProgFile's defaults with empty strings.
				pFile.setmBorder(intelEleNode.getAttribute("value"));

				// get bkgnd
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"bkgnd").item(0);
				pFile.setmBkgnd(intelEleNode.getAttribute("value"));

				// get font
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"font").item(0);
				pFile.setmFontName(intelEleNode.getAttribute("name"));
				pFile.setmFontSize(intelEleNode.getAttribute("size"));
				pFile.setmFontColor(intelEleNode.getAttribute("color"));
				pFile.setmFontBold(intelEleNode.getAttribute("bold"));

				// get entry
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"entry").item(0);
				pFile.setmEntryEffect(intelEleNode.getAttribute("effect"));
				pFile.setmEntryInterval(intelEleNode.getAttribute("interval"));
				pFile.setmEntryStay(intelEleNode.getAttribute("stay"));

				// get text
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"text").item(0);
				// An empty <text/> has no child node, so mText keeps its default empty string.
				if (intelEleNode.getFirstChild() != null) {
					pFile.setmText(intelEleNode.getFirstChild().getNodeValue());
				}

				// get dclk
				intelEleNode = (Element) programEleNode.getElementsByTagName(
						"dclk").item(0);
				pFile.setmDclk(intelEleNode.getAttribute("format"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Null when the file is missing or holds no <program>; after a caught exception, whatever
		// was filled in so far.
		return pFile;
	}

	public boolean writeProgXml(String fileName, ProgFile pFile) {
		boolean res = false;
		File file = new File(mDirectory + "/" + fileName + ".xml");
		// The file is deleted first because it is later opened in append mode; without this the
		// new document would follow the old one.
		if (file.exists()) {
			file.delete();
		}

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			// Layout written: <programfile> holds <programversion> 0 and one <program>, which
			// holds <intellayout>, zone 0 with border and background, zone 1 with font, entry and
			// text inside frgnd/image, and zone 2 with the clock format.
			serializer.startTag("", "programfile");
			serializer.startTag("", "programversion");
			serializer.text("0");
			serializer.endTag("", "programversion");

			serializer.startTag("", "program");
			serializer.attribute("", "name", "program0");
			serializer.startTag("", "intellayout");
			// Written as a decimal string, the form parseProgFile reads back with Integer.valueOf.
			serializer.text(String.valueOf(pFile.getmLayout()));
			serializer.endTag("", "intellayout");

			serializer.startTag("", "zone");
			serializer.attribute("", "id", "0");
			serializer.startTag("", "border");
			serializer.attribute("", "predefine", "true");
			serializer.attribute("", "value", pFile.getmBorder());
			serializer.endTag("", "border");
			serializer.startTag("", "bkgnd");
			serializer.attribute("", "predefine", "true");
			serializer.attribute("", "value", pFile.getmBkgnd());
			serializer.endTag("", "bkgnd");
			serializer.endTag("", "zone");

			serializer.startTag("", "zone");
			serializer.attribute("", "id", "1");
			serializer.startTag("", "frgnd");
			serializer.startTag("", "image");
			serializer.startTag("", "font");
			serializer.attribute("", "name", pFile.getmFontName());
			serializer.attribute("", "size", pFile.getmFontSize());
			serializer.attribute("", "color", pFile.getmFontColor());
			serializer.attribute("", "bold", pFile.getmFontBold());			
			serializer.endTag("", "font");
			serializer.startTag("", "entry");
			serializer.attribute("", "effect", pFile.getmEntryEffect());
			serializer.attribute("", "interval", pFile.getmEntryInterval());
			serializer.attribute("", "stay", pFile.getmEntryStay());
			serializer.endTag("", "entry");
			serializer.startTag("", "text");
			serializer.text(pFile.getmText());
			serializer.endTag("", "text");
			serializer.endTag("", "image");
			serializer.endTag("", "frgnd");
			serializer.endTag("", "zone");

			serializer.startTag("", "zone");
			serializer.attribute("", "id", "2");
			serializer.startTag("", "frgnd");
			serializer.startTag("", "dclk");
			serializer.attribute("", "format", pFile.getmDclk());			
			serializer.endTag("", "dclk");
			serializer.endTag("", "frgnd");
			serializer.endTag("", "zone");

			serializer.endTag("", "program");
			serializer.endTag("", "programfile");
			serializer.endDocument();

			// Only file writing failures are caught here and leave the result false; the document
			// is already complete in memory.
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(file,
						true));
				bw.write(writer.toString());
				bw.flush();
				bw.close();
				res = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any exception from building the document is rethrown unchecked, unlike write
			// failures, which return false.
			throw new RuntimeException(e);
		}
		return res;
	}

	/**
	 * Holds one program's settings; the initial values serve as defaults for a new program and for
	 * any field parseProgFile does not set. Every field except the layout stays a string as stored
	 * in the XML.
	 */
	public class ProgFile {
		int mLayout = 0;
		String mFontName = "default";
		String mFontSize = "32";
		String mFontColor= "0xFFFF0000";
		String mFontBold = "false";
		String mEntryEffect = "2";
		String mEntryInterval = "0";
		String mEntryStay = "200";
		String mText = "";
		String mBorder = "";
		String mBkgnd = "";
		String mDclk = "";
		String mAclk = "";
		
		public int getmLayout() {
			return mLayout;
		}

		public void setmLayout(int mLayout) {
			this.mLayout = mLayout;
		}

		public String getmFontName() {
			return mFontName;
		}

		public void setmFontName(String mFontName) {
			this.mFontName = mFontName;
		}

		public String getmFontSize() {
			return mFontSize;
		}

		public void setmFontSize(String mFontSize) {
			this.mFontSize = mFontSize;
		}

		public String getmFontColor() {
			return mFontColor;
		}

		public void setmFontColor(String mFontColor) {
			this.mFontColor = mFontColor;
		}
		
		public String getmFontBold(){
			return mFontBold;
		}
		
		public void setmFontBold(String mFontBold){
			this.mFontBold = mFontBold;
		}

		public String getmEntryEffect() {
			return mEntryEffect;
		}

		public void setmEntryEffect(String mEntryEffect) {
			this.mEntryEffect = mEntryEffect;
		}

		public String getmEntryInterval() {
			return mEntryInterval;
		}

		public void setmEntryInterval(String mEntryInterval) {
			this.mEntryInterval = mEntryInterval;
		}

		public String getmEntryStay() {
			return mEntryStay;
		}

		public void setmEntryStay(String mEntryStay) {
			this.mEntryStay = mEntryStay;
		}

		public String getmText() {
			return mText;
		}

		public void setmText(String mText) {
			this.mText = mText;
		}

		public String getmBorder() {
			return mBorder;
		}

		public void setmBorder(String mBorder) {
			this.mBorder = mBorder;
		}

		public String getmBkgnd() {
			return mBkgnd;
		}

		public void setmBkgnd(String mBkgnd) {
			this.mBkgnd = mBkgnd;
		}

		public String getmDclk() {
			return mDclk;
		}

		public void setmDclk(String mDclk) {
			this.mDclk = mDclk;
		}

		public String getmAclk() {
			return mAclk;
		}

		public void setmAclk(String mAclk) {
			this.mAclk = mAclk;
		}

	}

	/**
	 * Pairs a program file's base name with the text of its first <text> element, as built by
	 * getViewList.
	 */
	public class viewList {
		private String mFileName;
		private String mImageText;

		public String getmFileName() {
			return mFileName;
		}

		public void setmFileName(String mFileName) {
			this.mFileName = mFileName;
		}

		public String getmImageText() {
			return mImageText;
		}

		public void setmImageText(String mImageText) {
			this.mImageText = mImageText;
		}
	}
}
