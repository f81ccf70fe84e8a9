/*
 * Holds the log level reported after a log level filter change and converts it to and from XML.
 * Its document has exactly the same layout as LogLevelMessage's: a message root whose type
 * attribute names the runtime class, plus one level element with the level's label. Parsing reads
 * that element back into this instance. Empty text maps to null both ways.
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
 * LogLevelSuccessMessage message to notify log level filter change
 */
public class LogLevelSuccessMessage extends AbstractMessage {
	/**
	 * Serialization compares this value when reading an instance back; altering it makes
	 * previously written instances unreadable.
	 */
	private static final long serialVersionUID = -4086020898315271726L;
	// log level description
	private LogLevel level;

	/**
	 * Constructor
	 */
	public LogLevelSuccessMessage() {
	}
	
	/**
	 * Constructor
	 * @param theLevel log level to filter
	 */
	public LogLevelSuccessMessage(LogLevel theLevel) {
		// No validation is done here; a null level is kept and later serialized as empty text.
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
		// Records the runtime class's fully qualified name, e.g.
		// belleto.scanmanager.model.messages.LogLevelSuccessMessage, so a subclass would write its
		// own name.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// log level
		Element levelElt = document.createElement("level");
		messageElt.appendChild(levelElt);
		// Writing getLabel keeps the text in the form LogLevel.valueOf accepts when fromXml reads
		// it back. A null level becomes an empty string.
		levelElt.appendChild(document.createTextNode(level != null ? level.getLabel() : ""));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Gives three spaces per nesting level in the indented output.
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
		// Building a fresh factory per call avoids shared parser state. If the feature set below
		// is unsupported, setFeature fails with ParserConfigurationException.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// A missing level element and an empty one both evaluate to the empty string, so both
			// clear the level.
			String logLevelLabel = (String)xPath.evaluate("/message/level", document, XPathConstants.STRING);
			// no filter required
			if (logLevelLabel.isEmpty()) {
				level = null;
			} else {
				// identify log level
				level = LogLevel.valueOf(logLevelLabel);
			}
		} catch (LogLevelFormatException e) {
			// Because the exception comes from valueOf before any assignment, the previous level
			// survives a bad label. The caller sees an IOException wrapping the format error.
			throw new IOException(e);
		}
		// Returns this instance, now updated in place.
		return this;
	}
}
