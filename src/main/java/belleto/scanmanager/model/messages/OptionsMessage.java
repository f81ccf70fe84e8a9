/*
 * Carries a block of options as one string, described as properties format, and converts it to and
 * from XML. toXml puts the string as the text of an options element under a message root named
 * after the runtime class. fromXml parses such a document and reads that text back into this
 * instance. The parser reads the string as UTF-8 bytes, which matches the encoding the parser
 * assumes when no other is declared.
 */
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
 * OptionsMessage message carrying options
 */
public class OptionsMessage extends AbstractMessage {
	/**
	 * Serialization checks this value on read; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1409968762995077878L;
	// options in properties format
	private String options;
	
	/**
	 * Constructor
	 */
	public OptionsMessage() {
	}
	
	/**
	 * Constructor
	 * @param theOptions options in properties format
	 */
	public OptionsMessage(String theOptions) {
		// The string is kept as given, without parsing or validation.
		options = theOptions;
	}

	/**
	 * Accessor
	 * @return options in properties format
	 */
	public String getOptions() {
		// Not final, unlike the accessors of most other messages here, so a subclass may override
		// it; toXml reads the field directly, not through this method.
		return options;
	}

	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		// getClass() gives the runtime class, so a subclass writes its own fully qualified name
		// here.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// options in properties format
		Element optionsElt = document.createElement("options");
		messageElt.appendChild(optionsElt);
		// The serializer escapes markup characters in text, so option values containing < or &
		// come back unchanged after fromXml.
		optionsElt.appendChild(document.createTextNode(options));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Indents nested elements by three spaces each.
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
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// UTF-8 gives a fixed byte form for any characters in the options text.
		try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Only the first options element's text is read; if the element is missing, options
		// becomes an empty string, not null.
		options = (String)xPath.evaluate("/message/options", document, XPathConstants.STRING);
		// This instance is returned after its options are replaced.
		return this;
	}
}
