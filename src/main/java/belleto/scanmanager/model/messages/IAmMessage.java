package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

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
 * IAmMessage message by which a slave introduces itself to the master
 */
public class IAmMessage extends AbstractMessage {
	/**
	 * Changing this value breaks Java deserialization of instances serialized with the old one.
	 */
	private static final long serialVersionUID = -1839536403245129376L;
	// slave name
	private String name;
	// slave software version
	private String version;
	// slave snapshot options
	private String options;
	
	/**
	 * Constructor
	 */
	public IAmMessage() {
	}
	
	/**
	 * Constructor
	 * @param theName slave name
	 * @param theVersion slave software version
	 * @param theOptions slave snapshot options
	 */
	public IAmMessage(String theName, String theVersion, String theOptions) {
		name = theName;
		version = theVersion;
		options = theOptions;
	}

	/**
	 * Accessor
	 * @return slave name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Accessor
	 * @return slave software version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * Accessor
	 * @return slave snapshot options
	 */
	public final String getOptions() {
		return options;
	}

	/**
	 * Layout: message root with the class name in its type attribute, then name, version, options.
	 */
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// slave name
		Element nameElt = document.createElement("name");
		messageElt.appendChild(nameElt);
		nameElt.appendChild(document.createTextNode(name));
		// slave software version
		Element versionElt = document.createElement("version");
		messageElt.appendChild(versionElt);
		versionElt.appendChild(document.createTextNode(version));
		// slave snapshot options
		Element optionsElt = document.createElement("options");
		messageElt.appendChild(optionsElt);
		optionsElt.appendChild(document.createTextNode(options));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			// returns the data flow
			return writer.toString();
		}
	}

	/**
	 * Fills this instance and returns it.
	 */
	@Override
	protected final AbstractMessage fromXml(String xml) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		// parse the document
		Document document;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		name = (String)xPath.evaluate("/message/name", document, XPathConstants.STRING);
		version = (String)xPath.evaluate("/message/version", document, XPathConstants.STRING);
		options = (String)xPath.evaluate("/message/options", document, XPathConstants.STRING);
		return this;
	}
}
