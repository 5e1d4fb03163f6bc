/*
 * Loads the list of external tools once, when the class is first used, from tools.xml in the
 * ExternalTools folder under the Eclipse install location, and hands that list out through the
 * shared instance. The constructor runs parseTools, which reads the XML with dom4j and turns every
 * direct child of the root element into an ExternalTool. The two names come from attributes and
 * the other seven fields come from child element text via convert. A failure while parsing is kept
 * and rethrown by getExternalTools rather than breaking class initialization.
 */
package com.quanenix.platform.core.externaltools;

import com.quanenix.platform.core.externaltools.model.ExternalTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class ToolsLoader {

	/**
	 * Created eagerly, so the file is parsed exactly once per class load; later edits to tools.xml
	 * are not seen.
	 */
	public final static ToolsLoader instance = new ToolsLoader();

	private List<ExternalTool> externalTools = null;

	/**
	 * Set only when parsing threw; in that case externalTools stays null.
	 */
	private Exception loadException = null;

	private final static String TOOLS_XML = "tools.xml";

	private final static String EXTERNAL_FOLDER = "ExternalTools";

	private ToolsLoader() {
		try {
			externalTools = parseTools();
		} catch (Exception e) {
			loadException = e;
		}
	}

	/**
	 * Every call after a failed load rethrows the same stored exception; otherwise the same list
	 * instance is returned each time, so changes made by one caller are seen by all.
	 */
	public List<ExternalTool> getExternalTools() throws Exception {
		if (loadException != null) {
			throw loadException;
		}

		return externalTools;
	}

	/**
	 * The file is not checked for existence; parseTools finds out only when it opens the stream.
	 */
	@SuppressWarnings({ "deprecation", "restriction" })
	public File findsubfilesInExternalFolder(String subPath) {
		File subFile = new File(findExternalFolder(), subPath);

		return subFile;
	}

	/**
	 * Uses the path part of the install location URL, so an install URL of file:/opt/app/ yields
	 * /opt/app/ExternalTools.
	 */
	@SuppressWarnings({ "deprecation", "restriction" })
	private File findExternalFolder() {
		Location installLocation = Platform.getInstallLocation();

		String file = installLocation.getURL().getFile();

		File installFolder = new File(file);

		return new File(installFolder, EXTERNAL_FOLDER);
	}

	@SuppressWarnings("unchecked")
	private List<ExternalTool> parseTools() throws Exception {
		List<ExternalTool> list = new ArrayList<ExternalTool>();
		File toolsXML = findsubfilesInExternalFolder(TOOLS_XML);

		SAXReader reader = new SAXReader();
		// A document that contains a DOCTYPE declaration makes reader.read throw, and the load
		// then fails.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		Document document = null;
		InputStream in = null;
		try {
			in = new FileInputStream(toolsXML);

			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);  
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); 
			document = reader.read(in);

			Element root = document.getRootElement();

			// The element name of each child is not checked, so any child of the root becomes a
			// tool.
			Iterator elements = root.elementIterator();

			while (elements.hasNext()) {
				Element toolElement = (Element) elements.next();
				String nameCNAttr = toolElement.attributeValue("nameCN");
				// A missing attribute and an empty one both end up as "".
				if (nameCNAttr == null || nameCNAttr.length() == 0) {
					nameCNAttr = "";
				}

				String nameENAttr = toolElement.attributeValue("nameEN");
				if (nameENAttr == null || nameENAttr.length() == 0) {
					nameENAttr = "";
				}

				String exePath = convert(toolElement, "exePath");
				String descEN = convert(toolElement, "descEN");
				String descCN = convert(toolElement, "descCN");
				String iconPath = convert(toolElement, "iconPath");
				String docEN = convert(toolElement, "docEN");
				String docCN = convert(toolElement, "docCN");
				String chipName = convert(toolElement, "chipName");

				ExternalTool tool = new ExternalTool();
				tool.setNameCNAttr(nameCNAttr);
				tool.setNameENAttr(nameENAttr);
				tool.setDescCN(descCN);
				tool.setDescEN(descEN);
				tool.setIconPath(iconPath);
				tool.setExePath(exePath);
				tool.setDocCN(docCN);
				tool.setDocEN(docEN);
				tool.setChipName(chipName);
				list.add(tool);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The stream is closed whether or not parsing succeeded.
			if (in != null)
				in.close();
		}

		return list;
	}

	/**
	 * element() returns null when there is no such child, and the resulting exception is caught,
	 * so a missing element gives "". When there are several children with the same name, the first
	 * one is used.
	 */
	private String convert(Element element, String elementName) {
		try {
			return element.element(elementName).getText();
		} catch (Exception e) {
			return "";
		}
	}
}
