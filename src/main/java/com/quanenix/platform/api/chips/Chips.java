/*
 * JAXB root element "Chips", which holds Chip entries mapped from repeated "Chip" elements through
 * the annotated setter and looks up the tool IDs of a named chip.
 */
package com.quanenix.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Chips")
public class Chips {
	private ArrayList<Chip> chips = new ArrayList<Chip>();

	public ArrayList<Chip> getChips() {
		return chips;
	}

	@XmlElement(name = "Chip")
	public void setChips(ArrayList<Chip> chips) {
		this.chips = chips;
	}

	/**
	 * Only the first chip whose name equals chipName counts, and its tools' IDs come back in list
	 * order. If nothing matches, the list is empty.
	 */
	public ArrayList<String> getSuitableToolIDs(String chipName) {
		ArrayList<String> toolIDs = new ArrayList<String>();
		if (this.chips.size() > 0) {
			for (int i = 0; i < this.chips.size(); i++) {
				Chip chip = this.chips.get(i);
				if (chip.getName().equals(chipName)) {
					ArrayList<Tool> toolList = chip.getToolList();
					if (toolList.size() > 0) {
						for (int j = 0; j < toolList.size(); j++) {
							Tool tool = toolList.get(j);
							toolIDs.add(tool.getId());
						}
					}
					return toolIDs;
				}
			}
			return toolIDs;
		}
		return toolIDs;
	}
}
