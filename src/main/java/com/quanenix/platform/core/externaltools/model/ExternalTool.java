/*
 * Holds the data for one external tool as ToolsLoader reads it from tools.xml: Chinese and English
 * names, descriptions and documentation, plus an icon path, an executable path and a chip name.
 * Every field starts as "", so a getter returns null only if null was passed to the matching
 * setter.
 */
package com.quanenix.platform.core.externaltools.model;

public class ExternalTool {
	/**
	 * This field and nameENAttr are filled from attributes of the tool element; the other fields
	 * come from the text of child elements.
	 */
	private String nameCNAttr = "";

	private String nameENAttr = "";

	private String descEN = "";

	private String descCN = "";

	private String iconPath = "";

	private String exePath = "";

	private String docEN = "";

	private String docCN = "";

	private String chipName = "";

	public String getNameCNAttr() {
		return nameCNAttr;
	}

	public void setNameCNAttr(String nameCNAttr) {
		this.nameCNAttr = nameCNAttr;
	}

	public String getNameENAttr() {
		return nameENAttr;
	}

	public void setNameENAttr(String nameENAttr) {
		this.nameENAttr = nameENAttr;
	}

	public String getDescEN() {
		return descEN;
	}

	public void setDescEN(String descEN) {
		this.descEN = descEN;
	}

	public String getDescCN() {
		return descCN;
	}

	public void setDescCN(String descCN) {
		this.descCN = descCN;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getChipName() {
		return chipName;
	}

	public void setChipName(String chipName) {
		this.chipName = chipName;
	}

	public String getDocEN() {
		return docEN;
	}

	public void setDocEN(String docEN) {
		this.docEN = docEN;
	}

	public String getDocCN() {
		return docCN;
	}

	public void setDocCN(String docCN) {
		this.docCN = docCN;
	}
}
