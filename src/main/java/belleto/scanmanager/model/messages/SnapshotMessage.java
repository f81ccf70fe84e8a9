/*
 * Reports a finished snapshot: its sub-folder, a thumbnail information string and a flag for a
 * polychrome scan. The class converts these to and from XML. toXml writes them as subFolder,
 * thumbnailInformation and polychrome child elements under a message root that names the runtime
 * class. fromXml reads each child back with XPath and overwrites the three fields of this
 * instance. Missing text elements come back as empty strings, and a missing or unrecognised flag
 * comes back as false.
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
 * SnapshotMessage message to notify snapshot end
 */
public class SnapshotMessage extends AbstractMessage {
	/**
	 * Java serialization compares this on read; changing it makes older serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -5358149642037102141L;
	/**
	 * The sub-folder of the finished snapshot.
	 */
	private String subFolder;
	/**
	 * Thumbnail information carried as an opaque string; this class never parses it.
	 */
	private String thumbnailInformation;
	/**
	 * Polychrome scan flag, false by default with the no-argument constructor.
	 */
	private boolean polychrome;
	
	/**
	 * Constructor
	 */
	public SnapshotMessage() {
	}
	
	/**
	 * Constructor
	 * @param theSubFolder snapshot subFolder
	 * @param theThumbnailInformation thumbnail information
	 * @param thePolychrome polychrome scan flag
	 */
	public SnapshotMessage(String theSubFolder, String theThumbnailInformation, boolean thePolychrome) {
		// Stores the values as given, without validation; nulls are kept.
		subFolder = theSubFolder;
		thumbnailInformation = theThumbnailInformation;
		polychrome = thePolychrome;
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
	 * @return thumbnail information
	 */
	public final String getThumbnailInformation() {
		return thumbnailInformation;
	}

	/**
	 * Not final, unlike the other accessors here, so a subclass can override it. toXml reads the
	 * field directly, not through this method.
	 */
	public boolean isPolychrome() {
		return polychrome;
	}

	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		// Writes the fully qualified name of the runtime class, so a subclass would record its own
		// name.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// snapshot subFolder
		Element subFolderElt = document.createElement("subFolder");
		messageElt.appendChild(subFolderElt);
		// The serializer escapes special characters, so a sub-folder path with & or < survives the
		// round trip.
		subFolderElt.appendChild(document.createTextNode(subFolder));
		// thumbnail information
		Element thumbnailInformationElt = document.createElement("thumbnailInformation");
		messageElt.appendChild(thumbnailInformationElt);
		// Written verbatim as text; any structure inside the string is not reflected in the XML.
		thumbnailInformationElt.appendChild(document.createTextNode(thumbnailInformation));
		// polychrome scan flag
		Element polychromeElt = document.createElement("polychrome");
		messageElt.appendChild(polychromeElt);
		// Boolean.toString gives lowercase "true" or "false", the form parseBoolean reads back in
		// fromXml.
		polychromeElt.appendChild(document.createTextNode(Boolean.toString(polychrome)));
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
		// Fresh factory per call. setFeature throws ParserConfigurationException if the parser
		// cannot honour the feature.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		// A missing subFolder element yields an empty string, not null.
		subFolder = (String)xPath.evaluate("/message/subFolder", document, XPathConstants.STRING);
		thumbnailInformation = (String)xPath.evaluate("/message/thumbnailInformation", document, XPathConstants.STRING);
		// Only "true" in any letter case gives true. Empty, missing or other text such as "1"
		// gives false, so a bad flag never fails the parse.
		polychrome = Boolean.parseBoolean((String)xPath.evaluate("/message/polychrome", document, XPathConstants.STRING));
		// Returns this instance after all three fields are replaced.
		return this;
	}
}
