package com.quanenix.platform.api.chips;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A tool of a chip: {@code <Tool id name param/>}.
 */
public class Tool {
	private String id;
	private String name;
	private String param;
	private List<String> containingPlugin;

	public String getId() {
		return id;
	}

	/**
	 * Each setter binds one attribute of the Tool element.
	 */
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

	public String getParam() {
		return param;
	}

	@XmlAttribute(name = "param")
	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * @param containingPlugin plug-in ids of the installed tool whose build id is this tool's id
	 */
	@XmlTransient
	public void setContainingPlugin(List<String> containingPlugin) {
		this.containingPlugin = containingPlugin;
	}
}
