package com.valtetor.hardware;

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

public class UpgradeData {
	/*
	 * get configure from xml file
	 * param[out] List
	 */
	public List<BaseUpdate> getCfgFromXml(){
		List<BaseUpdate> updates= new ArrayList<BaseUpdate>();
		InputStream inputStream = null;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();		
			// The leading slash makes the path absolute from the class loader's root rather than
			// relative to this class's package.
			inputStream = this.getClass().getResourceAsStream("/assets/hardware_update.xml");
			Document document = builder.parse(inputStream);

			Element root = document.getDocumentElement();
			NodeList update_set = root.getElementsByTagName("update");
			for(int i=0; i< update_set.getLength(); i++){
				BaseUpdate base = new BaseUpdate();
				Element update = (Element)update_set.item(i);
				// DOM getAttribute returns an empty string for a missing attribute, so absent
				// values are stored as empty strings, not null.
				base.setmHwid(update.getAttribute("hwid"));
				base.setmSwver(update.getAttribute("swver"));
				base.setmModel(update.getAttribute("model"));
				Element file = (Element) update.getElementsByTagName("file").item(0);
				base.setmFile(file.getFirstChild().getNodeValue());

				updates.add(base);
			}			
		}catch (IOException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return updates;
	}
	
	/**
	 * Plain holder of the strings exactly as read from the XML; being an inner class, its
	 * instances are created through an UpgradeData.
	 */
	public class BaseUpdate {
		private String mHwid;
		private String mSwver;
		private String mModel;	//indicate the model for the upgrade
		private String mFile;

		public String getmHwid() {
			return mHwid;
		}
		public void setmHwid(String mHwid){
			this.mHwid = mHwid;
		}
		
		public String getmSwver(){
			return mSwver;
		}
		public void setmSwver(String mSwver){
			this.mSwver = mSwver;
		}
		public String getmModel(){
			return mModel;
		}
		public void setmModel(String mModel){
			this.mModel = mModel;
		}
		public String getmFile(){
			return mFile;
		}
		public void setmFile(String mFile){
			this.mFile = mFile;
		}
	
		
	}

}
