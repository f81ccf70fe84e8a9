/*
 * Carries one log entry, a log4j lf5 level and the entry's raw bytes, and converts it to and from
 * XML. toXml writes a level element holding the level label and a content element holding the
 * bytes in Base64, so arbitrary binary data survives as XML text. fromXml reads the level first
 * and then the content, overwriting both fields of this instance. Unlike the other messages here,
 * it has only a no-argument constructor, and its fields are filled through setters.
 */
package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Base64;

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
 * LogMessage message carrying a log entry
 */
public class LogMessage extends AbstractMessage {
	/**
	 * Java serialization compares this value on read; a change makes older serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -3351714549848040831L;
	// log level
	private LogLevel level;
	// message content
	private byte[] content;
	
	/**
	 * Accessor
	 * @return log level
	 */
	public final LogLevel getLevel(){
		return level;
	}
	
	/**
	 * Mutator
	 * @param newLevel log level
	 */
	public final void setLevel(LogLevel newLevel) {
		// Null is allowed and is written as an empty level element.
		level = newLevel;
	}
	
	/**
	 * Accessor
	 * @return message content
	 */
	public final byte[] getContent(){
		// Returns the stored array itself, so changes made by the caller alter this message's
		// content.
		return content;
	}
	
	/**
	 * Mutator
	 * @param newContent message content
	 */
	public final void setContent(byte[] newContent) {
		// Keeps the caller's array reference without copying, so later edits to that array show up
		// in the next toXml.
		content = newContent;
	}
	
	@Override
	protected final String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// document root
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element messageElt = document.createElement("message");
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);
		// log level
		Element levelElt = document.createElement("level");
		messageElt.appendChild(levelElt);
		// A null level writes empty text, which fromXml turns back into null.
		levelElt.appendChild(document.createTextNode(level != null ? level.getLabel() : ""));
		// log content
		Element contentElt = document.createElement("content");
		messageElt.appendChild(contentElt);
		// Null content encodes as an empty string. For example, the bytes 72 and 105 encode as
		// "SGk=".
		contentElt.appendChild(document.createTextNode(Base64.getEncoder().encodeToString(content != null ? content : new byte[0])));
		try (StringWriter writer = new StringWriter()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Three-space indentation per nesting level.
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
		// The factory is local to this call. setFeature throws ParserConfigurationException when
		// the parser does not support the feature.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (InputStream in = new ByteArrayInputStream(xml.getBytes())) {
			document = factory.newDocumentBuilder().parse(in);
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// An absent level element yields an empty string, handled the same as empty text.
			String logLevelLabel = (String)xPath.evaluate("/message/level", document, XPathConstants.STRING);
			// no level given
			if (logLevelLabel.isEmpty()) {
				level = null;
			} else {
				// identify log level
				level = LogLevel.valueOf(logLevelLabel);
			}
		} catch (XPathExpressionException | LogLevelFormatException e) {
			// Both an XPath failure and an unknown label during the level lookup are rethrown as
			// IOException. The content lookup below is outside this try, so its
			// XPathExpressionException propagates unwrapped.
			throw new IOException(e);
		}
		// The level is assigned before this runs, so invalid Base64 throws
		// IllegalArgumentException after the level has already changed. A missing or empty content
		// element decodes to a zero-length array, so null content comes back as an empty array,
		// not null.
		content = Base64.getDecoder().decode((String)xPath.evaluate("/message/content", document, XPathConstants.STRING));
		// Hands back this same object with level and content replaced.
		return this;
	}
}
