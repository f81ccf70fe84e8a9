package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A message of the protocol between the master and the slaves. It travels as XML whose
 * <code>message</code> root names the class in its <code>type</code> attribute.
 */
public abstract class AbstractMessage implements Serializable {
	/** Used for serialization. */
	private static final long serialVersionUID = -2383806291826402315L;

	/**
	 * @return The bytes of {@link #toXml()}.
	 */
	public final byte[] serialize() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		return toXml().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Creates the message named by the <code>type</code> attribute of the root and fills it.
	 *
	 * @param bytes The bytes of a message's XML.
	 * @return The message.
	 */
	public static AbstractMessage unserialize(final byte[] bytes)
			throws SAXException, IOException, ParserConfigurationException, XPathExpressionException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		final Document document;
		try (InputStream in = new ByteArrayInputStream(bytes)) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(in);
		}
		final Class<?> type = Class.forName(document.getDocumentElement().getAttribute("type"));
		if (!AbstractMessage.class.isAssignableFrom(type)) {
			throw new ClassNotFoundException("Not a message type: " + type.getName());
		}
		final AbstractMessage message = (AbstractMessage) type.getDeclaredConstructor().newInstance();
		return message.fromXml(new String(bytes, StandardCharsets.UTF_8));
	}

	/**
	 * @return The message as XML.
	 */
	protected abstract String toXml() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException;

	/**
	 * Fills this message from its XML.
	 *
	 * @param xml The XML.
	 * @return This message.
	 */
	protected abstract AbstractMessage fromXml(String xml) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException;
}
