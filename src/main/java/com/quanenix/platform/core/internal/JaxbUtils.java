package com.quanenix.platform.core.internal;

import com.quanenix.platform.core.Messages;

import java.io.File;
import java.io.Reader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class JaxbUtils {

	public static final String DEFAULT_CONFIG_FILE_ENCODING = "UTF-8";

	/**
	 * Use JAXB to write an object to a Writer
	 * 
	 * @param o
	 *            Object to serialize
	 * @param writer
	 *            Stream to serialize it to
	 */
	public static void writeObject(Object o, Writer writer)
			throws Exception {
		// The context is built from the runtime class of o, so o must be a JAXB-bound type and
		// must not be null.
		JAXBContext context = JAXBContext.newInstance(o.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(o, writer);
		// The writer is closed once marshalling ends, so callers cannot write to it afterwards.
		writer.flush();
		writer.close();
	}

	/**
	 * Use JAXB to read an object from a Reader
	 * 
	 * @param c
	 *            Class we want to deSerialize using JAXB
	 * @param reader
	 *            A Reader that can read the source data
	 * @param schemaFile
	 *            null or an XSD to validate against
	 * @param vec
	 *            null or a ValidationEventCollector
	 * @param fileName
	 * @return Deserialized object
	 * @throws Exception
	 *             If something goes wrong
	 */
	@SuppressWarnings("rawtypes")
	public static Object readObject(Class c, Reader reader, File schemaFile,
			ValidationEventCollector vec, String fileName)
			throws Exception {
		// The reader is closed in every case, including when reading fails.
		Object obj = null;

		try {

			// Create a JAXBContext for the given class
			JAXBContext context = JAXBContext.newInstance(c);

			// Create an Unmarshaller
			Unmarshaller unmarshaller = context.createUnmarshaller();

			// Schema validation runs only when both a schema file and a collector are given; if
			// either is null the input is read without validation.
			if (schemaFile != null && vec != null) {
				SchemaFactory sf = SchemaFactory
						.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				// protection against xxe injection
				sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				Schema schema = sf.newSchema(schemaFile);
				unmarshaller.setSchema(schema);
				unmarshaller.setEventHandler(vec);
			}

			// Unmarshal the data without resolving DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// These properties must be set before createXMLStreamReader is called, because the
			// reader takes the factory's settings when it is created.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			obj = unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
		} catch (JAXBException e) {
			// Only JAXB failures are wrapped with the file name; stream errors pass through
			// unchanged.
			throw new Exception(Messages.JaxbUtils_0 + " " + fileName, e); //$NON-NLS-1$
		} finally {
			reader.close();
		}
		return obj;
	}
}
