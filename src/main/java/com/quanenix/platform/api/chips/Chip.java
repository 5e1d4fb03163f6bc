/*
 * JAXB binding of one chip element. The annotations sit on the setters, so the id, name and
 * productionLine attributes and the repeated Tool children are mapped through property access, and
 * the getters hand the parsed values back.
 */
package com.quanenix.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A chip of the chip list: {@code <Chip id name productionLine>} with its
 * {@code <Tool>} children.
 */
public class Chip {
	private String id;
	private String name;
	private String productionLine;
	/**
	 * Starts as an empty list, so getToolList returns a list and not null before any
	 * unmarshalling.
	 */
	private ArrayList<Tool> toolList = new ArrayList<Tool>();

	public String getId() {
		return id;
	}

	@XmlAttribute(name = "id")
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@XmlAttribute(name = "name")
	public void setName(String name) {
		this.name = name;
	}

	public String getProductionLine() {
		return productionLine;
	}

	@XmlAttribute(name = "productionLine")
	public void setProductionLine(String productionLine) {
		this.productionLine = productionLine;
	}

	public ArrayList<Tool> getToolList() {
		return toolList;
	}

	@XmlElement(name = "Tool")
	public void setToolList(ArrayList<Tool> toolList) {
		this.toolList = toolList;
	}
}
