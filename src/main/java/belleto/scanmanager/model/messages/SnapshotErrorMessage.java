/*
 * Reports a failed snapshot with three strings: the error text, the snapshot sub-folder and the
 * name of the slave it came from. The class converts them to and from XML. toXml writes them in
 * that order as message, subFolder and slaveName child elements of a message root that names the
 * runtime class. fromXml reads each child back by an XPath anchored at the root and overwrites all
 * three fields. Missing children come back as empty strings rather than null.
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
 * SnapshotErrorMessage message to notify snapshot error
 */
public class SnapshotErrorMessage extends AbstractMessage {
	/**
	 * Serialization checks this value on read; a different value makes earlier serialized
	 * instances unreadable.
	 */
	private static final long serialVersionUID = 7931309737062406844L;
	/**
	 * The error text, carried as given and not interpreted anywhere in this class.
	 */
	private String message;
	/**
	 * The snapshot sub-folder the error relates to.
	 */
	private String subFolder;
	/**
	 * The slave that sent the error.
	 */
	private String slaveName;
	
	/**
	 * Constructor
	 */
	public SnapshotErrorMessage() {
	}
	
	/**
	 * Constructor
	 * @param theMessage message error
	 * @param theSubFolder snapshot subFolder
	 * @param theSlaveName slave source
	 */
	public SnapshotErrorMessage(String theMessage, String theSubFolder, String theSlaveName) {
		// All three values are stored without checks; nulls are not replaced.
		message = theMessage;
		subFolder = theSubFolder;
		slaveName = theSlaveName;
	}

	/**
	 * Accessor
	 * @return message error
	 */
	public final String getMessage() {
		// Returns the error text, which is empty rather than null after fromXml if the element was
		// missing.
		return message;
	}

	/**
	 * Accessor
	 * @return snapshot subFolder
	 */
	public final String getSubFolder() {
		return subFolder;
	}

	/**
	 * Accessor
	 * @return slave source
	 */
	public final String getSlaveName() {
		return slaveName;
	}

	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		// getClass() writes the concrete runtime class name, e.g.
		// belleto.scanmanager.model.messages.SnapshotErrorMessage.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// snapshot message
		Element errorMessageElt = document.createElement("message");
		messageElt.appendChild(errorMessageElt);
		// The serializer escapes the text, so an error text containing markup characters reads
		// back unchanged.
		errorMessageElt.appendChild(document.createTextNode(message));
		// snapshot subFolder
		Element subFolderElt = document.createElement("subFolder");
		messageElt.appendChild(subFolderElt);
		subFolderElt.appendChild(document.createTextNode(subFolder));
		// slave name
		Element slaveNameElt = document.createElement("slaveName");
		messageElt.appendChild(slaveNameElt);
		slaveNameElt.appendChild(document.createTextNode(slaveName));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Indentation is three spaces per level.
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
		// Each call creates its own factory; setFeature throws ParserConfigurationException if the
		// feature below is unsupported.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Selects the child message element under the root, not the root itself. Its string value
		// is that child's text, or empty if the child is absent.
		message = (String)xPath.evaluate("/message/message", document, XPathConstants.STRING);
		subFolder = (String)xPath.evaluate("/message/subFolder", document, XPathConstants.STRING);
		// The three fields are read independently, so one missing element empties only its own
		// field.
		slaveName = (String)xPath.evaluate("/message/slaveName", document, XPathConstants.STRING);
		// This same object is returned after all three fields are replaced.
		return this;
	}
}
