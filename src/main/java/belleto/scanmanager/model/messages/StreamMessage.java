/*
 * A message with no payload: toXml writes only a root element tagged message whose type attribute
 * names the concrete class, and fromXml parses the given string, refusing DOCTYPE declarations,
 * reads no value from it and returns this same instance.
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
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * StreamMessage message asking a slave to stream its camera
 */
public class StreamMessage extends AbstractMessage {
	private static final long serialVersionUID = 3470195434419640761L;
	
	/**
	 * Constructor
	 */
	public StreamMessage() {
	}

	/**
	 * Layout: message root with the class name in its type attribute.
	 */
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// The writer is closed by try-with-resources after its text is taken; closing a
		// StringWriter does not discard what it holds.
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			// returns the data flow
			return writer.toString();
		}
	}

	@Override
	protected final AbstractMessage fromXml(String xml) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		// parse the document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			// The parsed document is not kept: the call only makes malformed text, or text with a
			// DOCTYPE, fail with SAXException before this is returned.
			factory.newDocumentBuilder().parse(in);
		}
		// There is no field to fill, so the instance comes back unchanged.
		return this;
	}
}
