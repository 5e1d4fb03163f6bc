/*
 * JAXB root element "log" that binds each nested "record" element to one entry of a list of Log
 * objects.
 */
package com.quanenix.platform.core.log;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "log")
public class Logs {

	ArrayList<Log> logs;

	public ArrayList<Log> getLogs() {
		return logs;
	}

	@XmlElement(name = "record")
	public void setLogs(ArrayList<Log> logs) {
		this.logs = logs;
	}

}
