/*
 * Reads and writes quiz XML as a tree of categories and questions under an unnamed root category.
 * readContentPrepare strips path prefixes from the raw lines. parseXMLnode then walks the quiz
 * root, stores its mode and databaseinfo attributes in the XMLconfig, and hands each question
 * element to category or question parsing. A category element moves actualCategory through
 * addCategoryPath, and each question that follows is added to the category set most recently, so
 * element order in the file decides where questions land. toXML and the static save write a
 * category back out, taking the header attributes from the config.
 */
package letto.xml;

import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.QuestionType;

import daten.database.Category;
import daten.database.Question;
import daten.moodle.MoodleCategoryException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLfileMoodle extends XMLfile {
	/**
	 * Version codes are stored under "version" in the XMLconfig and later turned into a file
	 * version by FILEVERSION.parseVersionString.
	 */
	public static final String MOODLE_V1 = "10";
	public static final String MOODLE_V2 = "20";
	public static final String MOODLE_V2_SQL = "21";
	public static final String MOODLE_V2_SQL_Online = "22";
	private Category rootCategory = new Category(); 
	/**
	 * Cursor shared by parsing: addCategoryPath moves it, and XMLgetQuestion adds questions to it.
	 */
	private Category actualCategory;

	public XMLfileMoodle() {
		rootCategory.setName("");
		actualCategory = rootCategory;
	}
	
	@Override
	public boolean checkRootElementName(String element) {
		String name = getElementName(element);
		if (name.equals("quiz")) return true;
		return false;
	}

	@Override
	public void readContentPrepare(Vector<String> inhalt) {
		// Removes the literal prefixes "$course$/" and "$system$/" wherever they occur, so
		// "$course$/Physik/Mechanik" becomes "Physik/Mechanik".
		for (int i=0;i<inhalt.size();i++)
			inhalt.set(i, inhalt.get(i).replaceAll("\\$course\\$\\/", "")
									   .replaceAll("\\$system\\$\\/", ""));
	}

	@Override
	public XMLsaveable parseXMLnode(Element root,XMLconfig conf,LettoConfigDto moodleCat) {
		if (root.getNodeName().equals("quiz") && root.getNodeType() == Node.ELEMENT_NODE) {
			// The default is set first, so a quiz with no mode attribute, or an empty one, is
			// still read as version "20".
			conf.set("version",MOODLE_V2);
			NamedNodeMap attr_quiz = root.getAttributes();

//			Version speichern
			for (int k=0;k<attr_quiz.getLength();k++) {
				if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE &&
				    attr_quiz.item(k).getNodeName().equals("mode")) {
					String mode = attr_quiz.item(k).getNodeValue();				    
					if (mode.length()>0) conf.set("version", mode);
				}
				if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE &&
				    attr_quiz.item(k).getNodeName().equals("databaseinfo"))
					conf.set("databaseinfo", attr_quiz.item(k).getNodeValue());
			}
			
			NodeList c = root.getChildNodes();
			for (int i=0;i<c.getLength();i++) {
				Node node = c.item(i);
				if (node.getNodeName().equals("question") && node.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap attr = node.getAttributes();
					for (int j=0;j<attr.getLength();j++) {
						if (attr.item(j).getNodeType() == Node.ATTRIBUTE_NODE &&
							attr.item(j).getNodeName().equals("type")) {
							// Types "category" and "test" both only move the category cursor; any
							// other type is treated as a question type name.
							if (attr.item(j).getNodeValue().equals("category")) XMLgetCategory(node);
							else if (attr.item(j).getNodeValue().equals("test")) XMLgetCategory(node);
							else {
								if (!XMLgetQuestion(actualCategory, attr.item(j).getNodeValue(), node, conf.getString("version"),moodleCat))
									System.out.println("Fragentyp "+attr.item(j).getNodeValue()+"unbekannt!\n");
							}
						}
					}
				}
			}
		}
		// Returns the tree root, not the category the cursor reached last.
		return rootCategory;
	}
	
	private boolean XMLgetQuestion(Category c,String typ,Node n,String version,LettoConfigDto moodleCat) {
		// An unknown type name gives no QuestionType, so false is returned and the caller prints a
		// message. Questions are read in XMLMODE.letto, while toXML writes them in XMLMODE.moodle.
		QuestionType qt = QuestionType.getType(typ);
		if (qt!=null) {
			c.addQuestion(new Question(qt,n,XMLnode.XMLMODE.letto,FILEVERSION.parseVersionString(version+""),moodleCat));
			return true;
		}
		return false;
	}
	
	/**
	 * Walks question > category > text and feeds each text or CDATA child to addCategoryPath as a
	 * path. Each call starts again from the root, so when there are several children the last one
	 * decides the cursor.
	 */
	private void XMLgetCategory(Node n) {
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node cat = c.item(i);
			if (cat.getNodeName().equals("category") && cat.getNodeType() == Node.ELEMENT_NODE) {
				NodeList c1 = cat.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node ctext = c1.item(j);
					if (ctext.getNodeName().equals("text") && ctext.getNodeType() == Node.ELEMENT_NODE) {						
						NodeList c2 = ctext.getChildNodes();	
						for (int k=0;k<c2.getLength();k++) {
							    if (c2.item(k).getNodeType() == Node.TEXT_NODE)
									addCategoryPath(c2.item(k).getNodeValue());
								else if (c2.item(k).getNodeType() == Node.CDATA_SECTION_NODE)
								    addCategoryPath(c2.item(k).getNodeValue());
						}
					}
				}
			}
		}
	}

	public Category addCategoryPath(String categorypath) {
		return addCategoryPath(categorypath, false);
	}
	
	/**
	 * Splits on "/", starts at the root and creates or enters each segment in turn. The add flag
	 * applies only to the last segment: for "A/B/C" with add=true, A and B get false and C gets
	 * true. An empty path still gives one segment "". On failure the method returns null, and the
	 * cursor stays at the last segment it reached.
	 */
	public Category addCategoryPath(String categorypath,boolean add) {
		String[] ac = categorypath.split("/");
		actualCategory = rootCategory;
		try {
			for (int i=0;i<ac.length;i++) {
				boolean a = ac.length-1==i ? add : false;
				actualCategory=actualCategory.addCategory(ac[i], actualCategory,a);
			}
		} catch (MoodleCategoryException e) {
			System.out.println("Die Kategorie "+categorypath+" kann nicht hinzugefügt werden!");
			return null;
		}
		return actualCategory;		
	}
	
	@Override
	public void toXML(XMLsaveable object, Vector<String> xml,int tabs, XMLconfig conf) {
		// Only version "21" writes mode "sql"; every other version writes an empty mode.
		// databaseinfo is empty if it was never set.
		if (conf.getString("version").equals("21")) {
			xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"sql\" databaseinfo=\""+conf.getString("databaseinfo")+"\">\n");
		} else {
			xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"\" databaseinfo=\""+conf.getString("databaseinfo")+"\">\n");
		}
		if (object instanceof Category) ((Category) object).toXML(xml, XMLnode.XMLMODE.moodle,0);
		xml.add("</quiz>\n");
	}
	
	/**
	 * Overwrites version and databaseinfo in the given config. Because version becomes "20", the
	 * header gets an empty mode. An exception while building the XML gives false; otherwise the
	 * result of Cmd.writefile is returned.
	 */
	public static boolean save(Category category,String filename,String databaseInfo,XMLconfig conf) {
		XMLfileMoodle f = new XMLfileMoodle();
		conf.set("version", MOODLE_V2);
		conf.set("databaseinfo", databaseInfo);
		Vector<String> xml = new Vector<String>();
		try {
			f.toXML(category, xml, 0, conf);
		} catch (Exception e) {
			return false;
		}
		return Cmd.writefile(xml, filename);
	}
	
}
