/*
 * Carries a shutdown request for a slave with a reboot flag, and converts it to and from XML.
 * toXml writes the flag as "true" or "false" in a reboot element under a message root that names
 * the runtime class. fromXml parses such a document and sets the flag of this instance from that
 * element. The no-argument constructor leaves the flag false, the Java default for boolean.
 */
package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * ShutdownMessage message to manage Slave Shutdown
 */
public class ShutdownMessage extends AbstractMessage {
	/**
	 * Java serialization matches this value when reading back; altering it makes older instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 7412717614771238134L;
	// shutdown mode description
	private boolean reboot;
	
	/**
	 * Constructor
	 */
	public ShutdownMessage() {
	}
	
	/**
	 * Constructor
	 * @param isReboot optional reboot
	 */
	public ShutdownMessage(boolean isReboot) {
		// True asks for a reboot; false leaves the flag at its plain shutdown value.
		reboot = isReboot;
	}
	/**
	 * Accessor
	 * @return reboot flag
	 */
	public final boolean isReboot() {
		// Reads the field that fromXml or the constructor last set.
		return reboot;
	}

	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		// Records the fully qualified name of the runtime class.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// reboot flag
		Element rebootElt = document.createElement("reboot");
		messageElt.appendChild(rebootElt);
		// Boolean.toString writes lowercase "true" or "false", which parseBoolean in fromXml reads
		// back exactly.
		rebootElt.appendChild(document.createTextNode(Boolean.toString(reboot)));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Three spaces per nesting level.
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
	        transformer.transform(new DOMSource(document), new StreamResult(writer));
	        // returns the data flow
	        return writer.toString();
		}
	}
	
	@Override
	protected final AbstractMessage fromXml(String xml) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		// parse the document
		Document document;
		// A new factory per call; if the parser does not support the feature set below, setFeature
		// throws ParserConfigurationException.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		// parseBoolean returns true only for "true" in any letter case. A missing element, empty
		// text, or values such as "yes" or "1" all give false, so this field never makes parsing
		// fail.
		reboot = Boolean.parseBoolean((String)xPath.evaluate("/message/reboot", document, XPathConstants.STRING));
		// Returns this instance with its flag replaced.
		return this;
	}
}
