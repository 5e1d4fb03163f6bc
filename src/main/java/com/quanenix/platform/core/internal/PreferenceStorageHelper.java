/*
 * Stores and restores plugin preference values through one XML file made of a Preferences root
 * holding PropertySet elements, each with an id attribute and Entry children. Export works in two
 * phases: each savePreferencesDataToFile call appends a PropertySet to an in-memory tree and sets
 * needWrite, and close then marshals the whole tree in the workbench default encoding. Nothing
 * reaches the file until close. Import parses the file into the same tree on the first load call,
 * then copies the matching set's entries into the plugin's instance-scope store. JAXB handles both
 * directions, with DTDs and external entities disabled when reading.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IPreferenceStorageHelper;
import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.stream.XMLInputFactory;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.WorkbenchEncoding;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Provides a common way for tool plugins to store preferences in a file
 * for export and import.
 */
public class PreferenceStorageHelper implements IPreferenceStorageHelper {

	private File file;

	/**
	 * Null until the first save or successful load; once set, later loads reuse it instead of
	 * reparsing the file.
	 */
	Preferences preferences;
	private boolean needWrite;

	public PreferenceStorageHelper(File file) {
		super();
		this.file = file;
	}

	/**
	 * 
	 * @param pluginId id of the plugin to retrieve IPreferenceStore's of
	 * @return get an IPreferenceStore for the given pluginId.
	 */
	public IPreferenceStore getPreferenceStore(String pluginId) {
		// Each call creates a new store object over the plugin's instance scope.
		return new ScopedPreferenceStore(new InstanceScope(),pluginId);
	}

	/**
	 * Save the corresponding preferences keys for pluginId into the storage
	 * @param pluginId ID of the plugin to extract the preferences values of
	 * @param keys preferences keys to extract the preferences values of
	 */
	@Override
	public void savePreferencesDataToFile(String pluginId,Collection<String> keys) {

		IPreferenceStore store = getPreferenceStore(pluginId);
		Map<String, String> values = getPreferenceValues(store, keys);

		PropertySet set = new PropertySet();
		set.id = pluginId;
		// Keys keep the caller's order, and each value is whatever getString returns for that key.
		// Calling this twice for one plugin adds a second set with the same id, and load applies
		// only the first.
		for (String k : keys) {
			set.entry.add(new MapEntry(k,values.get(k)));
		}

		if (preferences == null)
			preferences = new Preferences();

		preferences.properties.add(set);

		needWrite = true;
	}

	/**
	 * Load saved values and put them into the store
	 * @param pluginId the preference store to load into
	 * @return null; the loaded values are put into the store
	 */
	@Override
	public Map<String, String> loadPreferencesDataFromFile(String pluginId) {

		IPreferenceStore store = getPreferenceStore(pluginId);

		Map<String, String> pref = new HashMap<String, String>();
		FileInputStream stream = null;
		InputStreamReader reader = null;
		try {
			// A missing or unreadable file throws IOException here, which is printed and leaves
			// the store unchanged.
			stream = new FileInputStream(file);
			reader = new InputStreamReader(stream,WorkbenchEncoding.getWorkbenchDefaultEncoding());
			if (preferences == null)
				preferences = (Preferences) readObject(Preferences.class, reader);

			// readObject returns null on a parse failure, so nothing is put into the store.
			if (preferences == null)
				return null;

			for (PropertySet s : preferences.properties) {
				if (s.id.equals(pluginId)) {
					for (MapEntry e : s.entry) {
						pref.put(e.key, e.value);
					}
					break;
				}
			}

			Set<Map.Entry<String, String>> keys = pref.entrySet();
			for (Map.Entry<String, String> key : keys) {
				// putValue sets values without firing property change events; keys absent from the
				// file keep their current values.
				store.putValue(key.getKey(), key.getValue());
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null)
				try {
					stream.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}
	
	public void close()
	{
		// A helper used only for import never writes, so the file is left untouched; write
		// failures are logged, not thrown.
		if (needWrite)
		{
			try {
				PreferenceStorageHelper.writeObject(preferences, 
						new OutputStreamWriter(new FileOutputStream(file),WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			} catch (IOException e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			} catch (Exception e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
	}

	public Map<String, String> getPreferenceValues(IPreferenceStore store,Collection<String> keys) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key: keys) { 
			map.put(key, store.getString(key));
		}
		return map;
	}

	/**
	 * Field access binds the public lists directly, which is why the nested classes need no
	 * getters.
	 */
	@XmlRootElement(name="Preferences")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Preferences {

		@XmlElement(name="PropertySet")
		public List<PropertySet> properties = new ArrayList<PropertySet>();
	}

	@XmlRootElement(name="PropertySet")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class PropertySet {
		@XmlAttribute
		public String id;
		@XmlElement(name = "Entry")
		public List<MapEntry> entry = new ArrayList<MapEntry>();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType
	static class MapEntry {
		@XmlAttribute
		public String key;
		/**
		 * The key becomes an attribute and the value becomes the element's text content.
		 */
		@XmlValue
		public String value;

		/**
		 * JAXB uses this no-argument constructor to create entries while reading.
		 */
		public MapEntry() {

		}
		public MapEntry(String k, String v) {
			super();
			this.key = k;
			this.value = v;
		}
	}


	/**
	 * The writer is flushed and closed here, so callers must not reuse it.
	 */
	public static void writeObject(Object o, Writer writer)
			throws Exception {
		JAXBContext context = JAXBContext.newInstance(o.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(o, writer);
		writer.flush();
		writer.close();
	}

	@SuppressWarnings("rawtypes")
	public static Object readObject(Class c, Reader reader) throws IOException {
		Object obj = null;

		try {			
			// Create a JAXBContext for the given class
			JAXBContext context = JAXBContext.newInstance(c);

			// Create an Unmarshaller
			Unmarshaller unmarshaller = context.createUnmarshaller();

			// Unmarshal the data without resolving DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			obj = unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
		} catch (Exception e) {
		} finally {
			reader.close();
		}
		return obj;
	}
}
