/*
 * Carries an optional log4j lf5 LogLevel that requests a change of the log level filter, and
 * converts it to and from a small XML document. toXml builds a message root tagged with the
 * runtime class name, holding one level child whose text is the level's label. fromXml parses that
 * text, reads the child back through XPath and overwrites this instance's level. An empty or
 * absent level element comes back as null, which stands for no filter.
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

import org.apache.log4j.lf5.LogLevel;
import org.apache.log4j.lf5.LogLevelFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * LogLevelMessage used to change log level filter
 */
public class LogLevelMessage extends AbstractMessage {
	/**
	 * Java serialization checks this value when reading an instance back, so changing it stops
	 * instances written earlier from being read.
	 */
	private static final long serialVersionUID = 3705677592248987508L;
	// log level description
	private LogLevel level;
	
	/**
	 * Constructor
	 */
	public LogLevelMessage() {
	}
	
	/**
	 * Constructor
	 * @param theLevel log level to filter
	 */
	public LogLevelMessage(LogLevel theLevel) {
		// Stored as given; null is accepted and later written as an empty level element.
		level = theLevel;
	}
	
	/**
	 * Accessor
	 * @return log level
	 */
	public final LogLevel getLevel() {
		return level;
	}
	
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		// getClass() returns the runtime class, so the attribute holds the fully qualified name of
		// the concrete class, e.g. belleto.scanmanager.model.messages.LogLevelMessage.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// log level
		Element levelElt = document.createElement("level");
		messageElt.appendChild(levelElt);
		// fromXml parses the label back with LogLevel.valueOf, which keeps the two methods
		// symmetric; the null check writes empty text instead of calling getLabel on null.
		levelElt.appendChild(document.createTextNode(level != null ? level.getLabel() : ""));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Sets each indentation step to three spaces; the INDENT property alone does not fix
		    // the width.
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
		// Each call builds its own factory, so no parser state is shared between calls; setFeature
		// throws ParserConfigurationException if the parser lacks the feature.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// As a STRING result, the path yields the text of the first level element under the
			// root, or an empty string if there is none, so a missing element is treated like an
			// empty one.
			String logLevelLabel = (String)xPath.evaluate("/message/level", document, XPathConstants.STRING);
			// no filter required
			if (logLevelLabel.isEmpty()) {
				level = null;
			} else {
				// identify log level
				level = LogLevel.valueOf(logLevelLabel);
			}
		} catch (LogLevelFormatException e) {
			// valueOf throws before the assignment, so an unrecognised label leaves level
			// unchanged and reaches callers as an IOException around the LogLevelFormatException.
			throw new IOException(e);
		}
		// The same instance comes back with its field overwritten; no new message is created.
		return this;
	}
}
