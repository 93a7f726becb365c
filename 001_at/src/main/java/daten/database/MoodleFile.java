/*
 * JPA entity for one file, usually an image, attached to a MoodleText. It holds the HTML img
 * attributes (width with a Breite unit, height, alt, title, style) and a filename, and keeps the
 * content in an associated Image. Instances are built from a Moodle XML node, a LeTTo XML node, or
 * a filename plus content plus an img-tag string. They are written back out as LeTTo or Moodle
 * XML, HTML img, link, video or audio markup, and LaTeX width options. The tag setters report a
 * differing value to the parent through setChanged, and web output goes through the ImageService
 * held by ServerConfiguration.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoFile;
import at.letto.tools.Cmd;
import at.letto.tools.enums.Breite;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.xml.XMLnode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;



@Entity
@Table(name = "MoodleFile")
@NamedQueries({
    @NamedQuery(name = "MoodleFile.findAll", query = "SELECT f FROM MoodleFile f")})




public class MoodleFile implements LettoFile, Serializable, Changeable {
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;
	@ManyToOne
	@JoinColumn(name = "idText")
	private MoodleText parent;

	@ManyToOne
	@JoinColumn(name = "idImage")
	private Image image;
	// Width as a number whose unit is given by breite (percent or pixels); the field default is 50
	// percent.
	private int tagWidth 	= 50;
	@Enumerated(EnumType.ORDINAL)
	private Breite breite	= Breite.Prozent;
	private int tagHeight 	= 50;
	@Column(length = 100)
	private String tagAlt 	= "";
	@Column(length = 100)
	private String tagTitle = "";
	@Column(length = 100)
	private String tagStyle = "";
	@Column(length = 100)
	private String filename = "";
	@Transient
	private String fileExtention="";
	@Transient
	private String tmpFile="";
	@Transient
 	private String imgString = null;

	
	// Resets the tag fields and creates a fresh Image. tagHeight becomes 0 here, not the field
	// default of 50, and breite is left at its field default.
	private void ini( MoodleText parent) {
		this.parent 	= parent;
		this.image 		= new Image();
		this.tmpFile	= "";
		this.tagWidth 	= 50;
		this.tagHeight 	= 0;
		this.tagAlt 	= "";
		this.tagTitle 	= "";
		this.tagStyle 	= "";
		this.filename 	= "";
	}

	public MoodleFile() {
	}
	// The image is created before setFilename, because setFilename derives the image extension
	// from the name. The tag string is then parsed by setImgTag.
	public MoodleFile(MoodleText parent, String filename, String inhalt, String tags, boolean bSaveImgOnDisk) {
		this.parent 	= parent;
		this.image 		= new Image();
		this.setFilename(filename);
		image.setInhaltImg(inhalt, bSaveImgOnDisk);
		this.setImgTag(tags);
	}

	public MoodleFile(MoodleText parent) {
		ini(parent);
	}
	// Moodle XML import. When both a name and a filename attribute exist, filename is the default
	// and the loop switches to whichever appears in srcFiles; the last match in the list wins.
	// With neither attribute, Xmlid 7 gives "B-7.jpg". Content is stored on disk only when the
	// node text is not empty.
	public MoodleFile(MoodleText parent, org.w3c.dom.Node n, XMLnode.XMLMODE XMLmode, int Xmlid, Vector<String> srcFiles) {
		ini(parent);
		org.w3c.dom.NamedNodeMap attr 	= n.getAttributes();
		String name = "";
		String fn 	= "";
		for (int j=0;j<attr.getLength();j++) {
			name = XMLnode.NodeImportAttribut(name, attr.item(j), "name");
			fn = XMLnode.NodeImportAttribut(fn, attr.item(j), "filename");
		}
		if (!name.equals("")&&!fn.equals("")) {
			setFilename(fn);
			for (String nsrc : srcFiles) {
				if (nsrc.equals(name)) setFilename(name);
				if (nsrc.equals(fn)) setFilename(fn);
			}
		}
		else if (!name.equals("")) {
			setFilename(name);
		}
		else if (!fn.equals("")) {
			setFilename(fn);				
		}
		else {
			setFilename("B-"+Xmlid+".jpg");				
		}
		String inhalt = XMLnode.getStringNode(n);
		if (inhalt.length()>=1) {
			image.setInhaltImg(inhalt, true);
		}
	}
	public MoodleFile clone() {
		return clone(false);
	}
	// The copy shares the same Image instance rather than a duplicate. fileExtention and imgString
	// are not carried over, and id is copied only when cloneID is set.
	public MoodleFile clone(boolean cloneID) {
		MoodleFile ret = new MoodleFile(parent);
		ret.image 		= image;
		ret.tmpFile		= tmpFile;
		ret.tagWidth 		= tagWidth;
		ret.tagHeight 		= tagHeight;
		ret.tagAlt 			= tagAlt;
		ret.tagTitle 		= tagTitle;
		ret.tagStyle 		= tagStyle;
		ret.filename 		= filename;
		ret.breite		= breite;
		if (cloneID) ret.id = id;
		return ret;		
	}
	
	// LeTTo XML import; the Image reads its own data from the same node first.
	public MoodleFile(MoodleText parent, org.w3c.dom.Node n) {
		this.parent = parent;
		this.image = new Image(this, n);
		
		NamedNodeMap attr_list = n.getAttributes();
		for (int i=0;i<attr_list.getLength();i++){
			if (attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
				String name=attr_list.item(i).getNodeName();
				String value=attr_list.item(i).getNodeValue().trim();
				switch (name) {
					case "filename": filename=value; break;
					case "id": this.id = Long.parseLong(value); break;
					// "200px" gives 200 Pixel and "40%" gives 40 Prozent. A bare number is read as
					// pixels when above 105 and as percent otherwise, so "200" is Pixel and "80"
					// is Prozent. Decimals are truncated ("33.7%" gives 33), and a parse failure
					// keeps the previous width and unit.
					case "width": 	try {
										if (value.endsWith("px")) {
											this.tagWidth=(int)Double.parseDouble(value.substring(0, value.length()-2).trim());
											this.breite = Breite.Pixel;
						 				}
					 					else if (value.endsWith("%")){
					 						this.tagWidth=(int)Double.parseDouble(value.substring(0, value.length()-1).trim());
					 						this.breite = Breite.Prozent;
					 					}
					 					else {
					 						this.tagWidth=(int)Double.parseDouble(value);
					 						if(tagWidth > 105) breite = Breite.Pixel; else breite = Breite.Prozent;
					 					}
									}
					 				catch (Exception e) { break; }
									break;
					// The unit is stripped and not stored; height has no Breite of its own.
					case "height": 	try {
										if (value.endsWith("px")) this.tagHeight=(int)Double.parseDouble(value.substring(0, value.length()-2).trim());
										else if (value.endsWith("%")) this.tagHeight=(int)Double.parseDouble(value.substring(0, value.length()-1).trim());
										else this.tagHeight=(int)Double.parseDouble(value);
									} 
									catch (Exception e) { break; }
									break;
					case "title": this.tagTitle=value; break;
					case "alt": this.tagAlt=value; break;
					case "style": this.tagStyle=value; break;
				}
			}
		}
		// A webPath CDATA child sets the extension from the last two path segments. If an image
		// service exists, the image is saved from the URL, and the returned name minus ".ext"
		// becomes the md5. For example, "abc.png" with extension png gives md5 "abc". The local
		// filename shadows the field, so the field keeps the attribute value.
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node img = c.item(i);
			String webPath = XMLnode.NodeImportCData("", img, "webPath");
			if (!webPath.isEmpty()) {
				String[] x = webPath.split("/");
				// A path with fewer than two segments ends the whole constructor, so any later
				// children are skipped.
				if (x.length<2) return;
				String filename = x[x.length-1].replaceAll("\\.[^\\.]+$", "");
				String fname = x[x.length-2]+"/"+x[x.length-1];
				image.setExtensionFromName(fname);
				if (ServerConfiguration.service.getImageService()!=null) {
					filename = ServerConfiguration.service.getImageService().saveURLImage(webPath);
					image.setMd5(filename.replaceAll("\\."+image.getExtension(), ""));
				}
			}
		}
	}

	// Width is written with its px or % unit, height without one. A non-empty web path is
	// preferred over inline content, and inline content is written only when the image size is
	// above zero; otherwise the element stays empty.
	public String toLettoXML(int t) {
		String ret =   XMLnode.tab(t)+"<file filename=\""+filename+"\""
						+ " id=\""+id+"\" md5=\""+image.getMd5()+"\" idUser=\""+image.getIdUser()+"\""
						+ " ext=\""+image.getExtension()+"\""
						+ " width=\""+ tagWidth+(breite==Breite.Pixel?"px":"%")+"\" height=\""+tagHeight+"\""
						+ " title=\""+HTMLtool.StringToXML(tagTitle)+"\" alt=\""+HTMLtool.StringToXML(tagAlt)+"\" style=\""+HTMLtool.StringToXML(tagStyle)+"\">\n";
		String webPath = image.getAbsWebPath(); 
		if(!webPath.isEmpty()) {
			 ret += XMLnode.XMLCData(t+1,"webPath",webPath);
		} else {
			if(image.getSize()>0) {
				ret += XMLnode.XMLCData(t+1,"inhalt",image.getInhaltImg());
			}
		}
		ret+=XMLnode.tab(t)+"</file>\n";
		return ret;
	}
	public String toXML(int t, XMLnode.XMLMODE XMLmode) {
		String ret="";
		ret+= XMLnode.tab(t)+"<file ";
		// The name attribute is added only in moodle and standard modes. The size is always
		// written as "0", and the content is placed inline as the element text.
		if (XMLmode==XMLnode.XMLMODE.moodle || XMLmode==XMLnode.XMLMODE.standard) ret+= "name=\""+this.filename+"\" ";
		ret+= "filename=\""+this.filename+"\" encoding=\"base64\" size=\"0\" path=\"/\"";
		ret+=">";
		ret+=this.image.getInhaltImg()+"</file>\n";
		return ret;
	}
	public String toXMLSQL(int t) {
		String ret="";
		// Same header as toXML, but with no name attribute and no content.
		ret+= XMLnode.tab(t)+"<file filename=\""+this.filename+"\" encoding=\"base64\" size=\"0\" path=\"/\"";
		ret+="></file>\n";
		return ret;
	}

	// Keeps whatever Tex.saveTmpImg returns in tmpFile.
	public void tmpimg(TexPrintContext context) {
		tmpFile = Tex.saveTmpImg(this,context);
	}
	

	@Override
	public void setChanged() {
		if (parent!=null) parent.setChanged();
	}

	// Only the first match of each attribute counts, and empty values never match because of the
	// [^"]+ groups.
	public void setImgTag(String tag) {
		Pattern p;
		Matcher m;
		
		// A width without % is divided by 10 (width="300" gives 30). Only one of the two width
		// patterns can match, since this one requires the quote right after the digits. breite is
		// not changed here.
		p = Pattern.compile("width\\=\"(\\d+)\"");
		m = p.matcher(tag);
		if (m.find()) {
			setTagWidth(Integer.parseInt(m.toMatchResult().group(1))/10);
		}
		p = Pattern.compile("width\\=\"(\\d+)\\%\"");
		m = p.matcher(tag);
		if (m.find()) {
			setTagWidth(Integer.parseInt(m.toMatchResult().group(1)));
		}

		
		p = Pattern.compile("alt\\=\"([^\"]+)\"");
		m = p.matcher(tag);
		if (m.find()) {
			setTagAlt(m.toMatchResult().group(1));
		}
		
		p = Pattern.compile("title\\=\"([^\"]+)\"");
		m = p.matcher(tag);
		if (m.find()) {
			setTagTitle(m.toMatchResult().group(1));
		}
		
		p = Pattern.compile("style\\=\"([^\"]+)\"");
		m = p.matcher(tag);
		if (m.find()) {
			setTagStyle(m.toMatchResult().group(1));
		}
	}

	// The result starts with a space and each attribute ends with one; a zero width and empty
	// texts are omitted. Pixel widths carry no suffix, so 50 Prozent with alt "x" gives `
	// width="50%" alt="x" `.
	public String getImgTag() {
		String ret = " ";
		if (this.tagWidth>0) 		ret += "width=\""+this.tagWidth+(breite==Breite.Pixel?"":"%")+"\" ";
		if (this.tagAlt.length()>0) 		ret += "alt=\""+attributeValue(this.tagAlt)+"\" ";
		if (this.tagTitle.length()>0) 	ret += "title=\""+attributeValue(this.tagTitle)+"\" ";
		if (this.tagStyle.length()>0) 	ret += "style=\""+attributeValue(this.tagStyle)+"\" ";
		return ret;
	}

	// Escapes double quotes and angle brackets for use inside a double-quoted attribute;
	// ampersands pass through unchanged.
	private static String attributeValue(String value) {
		if (value == null) return "";
		return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	// Because of the semicolons, each assignment is unconditional; only the setChanged call
	// depends on a difference.
	public void setImgSize(int width, int height) {
		if (this.tagWidth!=width) this.setChanged();this.tagWidth=width;
		if (this.tagHeight!=height) this.setChanged();this.tagHeight=height;
	}

	// Treats tagWidth as percent whatever breite says. 0 gives 100mm, 50 gives 0.5\textwidth, and
	// 100 gives 1.0, which exceeds 0.99 and becomes \textwidth.
	public String getImgSizeTex() {
		
		if (this.tagWidth==0) 		return "[width=100mm]";
		double sz = ((double)this.tagWidth)/100;
		String w;
		if (sz>0.99) w = "\\textwidth";
		else if (sz<0.01) w = "0.01\\textwidth"; 
		else w = sz+"\\textwidth";
		return "[width="+w+"]";
	}

	public int getTagWidth() {return this.tagWidth;}
	public int getTagHeight() {return this.tagHeight;}
	public String getTagAlt() {return this.tagAlt;}
	public String getTagTitle() {return this.tagTitle;}
	public String getTagStyle() {return this.tagStyle;}
	

	// setChanged runs only when the new value differs from the stored one.
	public void setTagWidth(int tagWidth)		{if (tagWidth!=this.tagWidth) setChanged();		this.tagWidth=tagWidth;}
	public void setTagHeight(int tagHeight)		{if (tagHeight!=this.tagHeight) setChanged();	this.tagHeight=tagHeight;}
	public void setTagAlt(String tagAlt)		{if (this.tagAlt.equals(tagAlt)==false) setChanged();		this.tagAlt=tagAlt;}
	public void setTagTitle(String tagTitle)	{if (this.tagTitle.equals(tagTitle)==false) setChanged();	this.tagTitle=tagTitle;}
	public void setTagStyle(String tagStyle)	{if (this.tagStyle.equals(tagStyle)==false) setChanged();	this.tagStyle=tagStyle;}
	
	
	public BufferedImage getBufferedImage() {
		return image.getBufferedImage();
	}

	// The greedy .* makes the group the text after the last dot. "a.b.PNG" gives "png", and a name
	// without a dot gives "".
	public String getFileType() {
		Pattern p;
		Matcher m;
		p = Pattern.compile(".*\\.([^\\.]+)");
		m = p.matcher(filename);
		if (m.find()) {
			return m.toMatchResult().group(1).toLowerCase();
		}
		else {
			return "";
		}
	}


	
	// The image service must be present, since it is called without a check. The extension tests
	// run in order (mp4, ogg, mp3, m4a) and use contains, and they apply only when a URL exists.
	// Without a URL, the link calls the page's openDocument script with nr.
	public String getLinkWeb(int nr, String attribs) {
		ImageService imgService = ServerConfiguration.service.getImageService();
		String webPath = imgService.getURL(image.getFileName());
		if(image.getExtension().contains("mp4") && !webPath.isEmpty()) {
			return " <video width='320' height='240' controls>  <source src='"+webPath+"' type='video/mp4'></video> ";
		}
		if(image.getExtension().contains("ogg") && !webPath.isEmpty()) {
			return " <video width='320' height='240' controls>  <source src='"+webPath+"' type='video/ogg'></video> ";
		}
		if(image.getExtension().contains("mp3") && !webPath.isEmpty()) {
			return " <audio controls src='"+webPath+"' type='audio/mp3' />";
		}
		if(image.getExtension().contains("m4a") && !webPath.isEmpty()) {
			return " <audio controls src='"+webPath+"' type='audio/mp4' />";
		}		
		return webPath.isEmpty()
				?"<a href=\"#\" onclick=\"openDocument("+nr+");\">"+attribs+"</a>"
				:"<a href=\""+webPath+"\" target=\"_blank\" download=\""+attribs+"\">"+attribs+"</a>";
	}

	// Passing null makes the other overload derive the width from tagWidth and breite.
	public String getImageWeb(boolean dblClick) {
		return getImageWeb(null,dblClick);
	}

	// A file known to the image service is shown by URL, and dblClick is forced true for that tag.
	// Any other file is inlined as a base64 data URI, together with a generated script that opens
	// it in a new window.
	public String getImageWeb(BildAngaben ba, boolean dblClick) {
		ImageService imgService = ServerConfiguration.service.getImageService();
		if(ba==null) ba = new BildAngaben(tagWidth, breite);
		String breite = ba.getBreitenAng();
		if(imgService.existImage(image.getFileName())) {
			String name = image.getWebPath();
			dblClick = true;
			return String.format("<img on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
					(dblClick ? "dbl" : ""), name, name, attributeValue(tagTitle), breite );
		}
		String typ = getFileType();
		String bild = "";
		// If SVG conversion fails, the first PDF page is converted to base64 JPG; a failure or
		// empty result there is replaced with a placeholder string.
		if (typ.equals("pdf")) {
			// PDFs are embedded as SVG, falling back to a base64 JPG
			bild = Cmd.convertPDFtoSVG(image.getInhaltImg());
			typ = "svg";
			if (bild==null) {
				bild = Cmd.pdftojpgB64(image.getInhaltImg(), 0);
				if (bild==null) bild = "NIX";
				if (bild.equals("")) bild = "LEER";
				typ = "jpg";
			}
		} else {
			bild = image.getInhaltImg();
		}
		// For the svgx type, the stored content is returned as it is, with no img wrapper.
		if (typ.equals("svgx")) return image.getInhaltImg();
		String b = bild.replaceAll(" ", "");
		b = b.replaceAll("\n", "");
		// The function name is built from the current millisecond time so that the generated
		// onclick and the script refer to the same function.
		String funcName = "myFunction_"+System.currentTimeMillis();
		String imgStr = "<img alt='Embedded Image' width='100%' src='data:image/"+typ+"+xml;charset=utf-8;base64,"
				+b+"'>";
		String script = "<script>function "+funcName+"() {var myWindow = window.open(\"\", \"MsgWindow"
				+System.currentTimeMillis()
				+"\", \"width=800, height=500\"); myWindow.document.documentElement.innerHTML='';myWindow.document.open();myWindow.focus(); myWindow.document.write(\"<p>"
				+imgStr+"</p>\");}</script>".replaceAll("\\s", "");
		String img = "<img on"+(dblClick ? "dbl" : "")+"click=\""+funcName
				+"()\"  alt=\"Embedded Image\" width=\""+breite+"\" src=\"data:image/"+typ
				+"+xml;charset=utf-8;base64,"+bild+"\" handle.focus();><br />";
		return img+script;
	}

	// As a side effect, the content is stored through the image service when it is non-empty and
	// that file name is not yet stored there. Callers of this getter can therefore cause a write.
	public Image getImage() {
		if(!Cmd.isEmpty(image.getInhaltImg())) {
			ImageService imgService = ServerConfiguration.service.getImageService();
			if(imgService!=null) {
				if(!imgService.existImage(image.getFileName())) {
					imgService.saveImage(image.getInhalt(), image.getFileName());
				} 
			}
		}
		return image;
	}
	public void setImage(Image image) {
		if (image!=this.image) setChanged();
		this.image = image;
	}

	public String getFilename() {
		return filename;
	}
	// Names longer than 100 characters are cut to their first 99 (120 characters give 99). The
	// extension is still taken from the full name, and a null name throws.
	public void setFilename(String filename) {
		this.filename=(filename.length()>100)?filename.substring(0, 99):filename;
		this.image.setExtensionFromName(filename);
	}

	public String toString() {
		return "MoodleFile[image=" + this.image + ", tagWidth=" + this.tagWidth + ", tagHeight=" + this.tagHeight + ", tagAlt=" + this.tagAlt + ", tagTitle=" + this.tagTitle  + ", tagStyle=" + this.tagStyle + ", filename=" + this.filename + "]";
	}
	public MoodleText getParent() {
		return parent;
	}
	public void setParent(MoodleText parent) {
		this.parent = parent;
	}

	public long getId() {
		return this.id;
	}

 	public Breite getBreite() {
		return breite;
	}
	// setChanged is called only on a real unit change.
	public void setBreite(Breite breite) {
		if (this.breite!=breite) {
			this.breite=breite;
			this.setChanged();
		}
	}

	// Clears any cached imgString. Going through getImage may first store the previous content in
	// the image service.
	public void setImage(String imgString, boolean saveToDisk) {
		this.imgString = null;
		getImage().setInhaltImg(imgString,saveToDisk);
	}
	public void setImage(byte[] img) {
		this.imgString = null;
		getImage().setInhaltImg(img);
	}
	public void setImgString(String imgString) {
		this.imgString = imgString;
	}
	// The int argument is widened to the long id.
	public void setId(int id) {
		this.id = id;
	}


	public String getWebPath() {
		if (getImage()!=null) 
			return getImage().getWebPath(); 
		else
			return "";
	}
	public String getInhalt() {
		if (getImage()!=null) 
			return getImage().getInhaltImg(); 
		else
			return "";
	}
	public String getImgString() {
		return imgString;
	}
	public String getFileExtention() {
		return fileExtention;
	}
	public void setFileExtention(String fileExtention) {
		this.fileExtention = fileExtention;
	}
	public String getTmpFile() {
		return tmpFile;
	}
	public void setTmpFile(String tmpFile) {
		this.tmpFile = tmpFile;
	}
	
}
