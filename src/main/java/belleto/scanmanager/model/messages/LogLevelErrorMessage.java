/*
 * Carries the text of a failed log level change to XML and back. toXml builds a DOM whose root
 * element, tagged message, names the concrete class in its type attribute and holds one child
 * element, also tagged message, with the text; a transformer prints it indented. fromXml parses
 * such a string with DOCTYPE declarations refused, reads the child's text into the field of this
 * same instance and returns it, so an instance made with the no-argument constructor can be filled
 * from received text.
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
 * LogLevelErrorMessage message to notify a failed log level change
 */
public class LogLevelErrorMessage extends AbstractMessage {
	private static final long serialVersionUID = -7715406282467071204L;
	// error message
	private String message;
	
	/**
	 * Constructor
	 */
	public LogLevelErrorMessage() {
	}
	
	/**
	 * Constructor
	 * @param theMessage error message
	 */
	public LogLevelErrorMessage(String theMessage) {
		message = theMessage;
	}

	/**
	 * Accessor
	 * @return error message
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Layout: message root with the class name in its type attribute, then message.
	 */
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The root and its child share the tag name message, so the child's path is
		// /message/message; renaming either tag means changing the XPath in fromXml as well.
		Element messageElt = document.createElement("message");
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// error message
		Element errorMessageElt = document.createElement("message");
		messageElt.appendChild(errorMessageElt);
		errorMessageElt.appendChild(document.createTextNode(message));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Three spaces per nesting level; indentation only adds whitespace between elements,
			// not inside the text value that fromXml reads back.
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
		// If the parser does not support the DOCTYPE feature, setFeature throws
		// ParserConfigurationException and nothing is parsed.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		// A STRING result is the text of the first matching element, or an empty string when there
		// is none: for a root holding a child message whose text is disk full, the field becomes
		// disk full.
		message = (String)xPath.evaluate("/message/message", document, XPathConstants.STRING);
		return this;
	}
}
