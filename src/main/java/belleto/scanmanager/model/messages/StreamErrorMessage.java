package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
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
 * The class representing an error which occured.
 *
 */
public class StreamErrorMessage extends AbstractMessage {
	/** Used for serialization. */
	private static final long serialVersionUID = -5473060504339208298L;

	/** The message. */
	private String message;

	/**
	 * Default constructor - used for serialization.
	 */
	public StreamErrorMessage() {
		// Nothing to do
	}

	/**
	 * Custom constructor.
	 *
	 * @param theMessage The message
	 */
	public StreamErrorMessage(final String theMessage) {
		this.message = theMessage;
	}

	/**
	 * Getter
	 *
	 * @return The message
	 */
	public final String getMessage() {
		return this.message;
	}

	/** {@inheritDoc} */
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError,
	    TransformerException, IOException {
		// Create a brand new document builder
		final DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		final Document document = documentBuilder.newDocument();

		// Create the single message tag
		final Element messageElt = document.createElement("message");
		// The type attribute carries the fully qualified class name, so renaming or moving this
		// class changes the written form.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);

		// Create the message tag
		final Element errorMessageElt = document.createElement("message");
		// The child shares the root's name. fromXml selects it by the path /message/message, so
		// renaming either element breaks reading.
		messageElt.appendChild(errorMessageElt);
		errorMessageElt.appendChild(document.createTextNode(this.message));

		// Get the content as a string and return
		try (final StringWriter writer = new StringWriter()) {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			final DOMSource source = new DOMSource(document);
			transformer.transform(source, new StreamResult(writer));

			return writer.toString();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final AbstractMessage fromXml(final String theXml)
	    throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		// The parsed document
		Document document;

		// Create the document object
		try (final InputStream in = new ByteArrayInputStream(theXml.getBytes())) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so no external entity gets resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// With the feature set above, any document that carries a DOCTYPE fails here with
			// SAXException.
			document = factory.newDocumentBuilder().parse(in);
		}

		// Prepare the XPath evaluator
		final XPath xPath = XPathFactory.newInstance().newXPath();

		// Load the message
		this.message = (String) xPath.evaluate("/message/message", document, XPathConstants.STRING);

		// A missing child element yields an empty string rather than null. This instance is filled
		// and returned, not a new one.
		return this;
	}
}
