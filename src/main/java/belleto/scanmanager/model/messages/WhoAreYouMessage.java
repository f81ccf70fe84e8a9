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
 * The class representing a registration to heart beat.
 *
 */
public class WhoAreYouMessage extends AbstractMessage {
	/** Used for serialization. */
	private static final long serialVersionUID = 9035154333514936993L;

	/** The port on which to do the heart beat. */
	private int heartbeatPort;

	/** The heart beat period. */
	private int heartbeatPeriod;

	/**
	 * Default constructor - used for serialization.
	 */
	public WhoAreYouMessage() {
		// These values stay until fromXml or the other constructor replaces them. If sent
		// unchanged, toXml writes them as -1 and 0.
		this.heartbeatPort = -1;
		this.heartbeatPeriod = 0;
	}

	/**
	 * Custom constructor.
	 *
	 * @param theHeartbeatPort The port to do the hartbeat
	 * @param theHeartbeatPeriod The period of the heartbeat
	 */
	public WhoAreYouMessage(final int theHeartbeatPort, final int theHeartbeatPeriod) {
		this.heartbeatPort = theHeartbeatPort;
		this.heartbeatPeriod = theHeartbeatPeriod;
	}

	/**
	 * Getter
	 *
	 * @return The heartbeat port.
	 */
	public int getHeartbeatPort() {
		return this.heartbeatPort;
	}

	/**
	 * Getter
	 *
	 * @return The heartbeat period
	 */
	public int getHeartbeatPeriod() {
		return this.heartbeatPeriod;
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

		// Create the heart beat port tag
		final Element heartbeatPortElt = document.createElement("heartbeatPort");
		messageElt.appendChild(heartbeatPortElt);
		// The port is written as plain decimal text so fromXml can read it back with
		// Integer.parseInt.
		heartbeatPortElt.appendChild(document.createTextNode(Integer.toString(this.heartbeatPort)));

		// Create the heart beat period tag
		final Element heartbeatPeriodElt = document.createElement("heartbeatPeriod");
		messageElt.appendChild(heartbeatPeriodElt);
		heartbeatPeriodElt.appendChild(document.createTextNode(Integer.toString(this.heartbeatPeriod)));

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

		// Load the hb port
		final String hbPort = (String) xPath.evaluate("/message/heartbeatPort", document, XPathConstants.STRING);
		// A missing or non-numeric heartbeatPort reads as a string that parseInt rejects with
		// NumberFormatException, before any field is changed.
		this.heartbeatPort = Integer.parseInt(hbPort);

		// Load the hb period
		final String hbPeriodString = (String) xPath.evaluate("/message/heartbeatPeriod", document, XPathConstants.STRING);
		// If this parse throws, heartbeatPort has already been overwritten while heartbeatPeriod
		// keeps its old value.
		this.heartbeatPeriod = Integer.parseInt(hbPeriodString);

		// This instance itself is filled and returned, not a new one.
		return this;
	}
}
