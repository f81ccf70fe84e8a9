package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Base64;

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
 * The class in charge of the snapshot success communication.
 *
 */
public class SnapshotSuccessMessage extends AbstractMessage {
	/** Used for serialization. */
	private static final long serialVersionUID = -7851110296197306960L;

	/** The snapshot file content. */
	private byte[] fileContent;

	/** The sub folder to put the file under. */
	private String subFolder;

	/**
	 * Default constructor - used for serialization.
	 */
	public SnapshotSuccessMessage() {
		// Nothing to do
	}

	/**
	 * Custom constructor.
	 *
	 * @param theFilename The path to the file - might be null
	 * @param theSubFolder The sub-folder to get put the file under
	 * @throws IOException When the file cannot be loaded
	 */
	public SnapshotSuccessMessage(final String theFilename, final String theSubFolder) throws IOException {
		// The sub-folder is stored as given, null included, and toXml writes it as the text of the
		// subFolder element.
		this.subFolder = theSubFolder;

		// With a null filename no content is kept. toXml then writes an empty fileContent element,
		// which fromXml reads back as a zero-length array, not null.
		if (theFilename != null) {
			// Load the file content
			try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				// The whole file is read into memory. A missing or unreadable file raises
				// IOException out of the constructor.
				try (final InputStream in = new FileInputStream(theFilename)) {
					final int bufferSize = 1024;
					final byte[] buffer = new byte[bufferSize];

					for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
						// Only the bytes returned by this read are copied, since the last read
						// usually fills the buffer only partly.
						out.write(buffer, 0, length);
					}
				}

				this.fileContent = out.toByteArray();
			}
		} else {
			this.fileContent = null;
		}
	}

	/**
	 * Getter
	 *
	 * @return The fileContent
	 */
	public final byte[] getFileContent() {
		return this.fileContent;
	}

	/**
	 * Getter
	 *
	 * @return The sub-folder
	 */
	public final String getSubFolder() {
		return this.subFolder;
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
		// class changes the written form. fromXml here does not read it.
		messageElt.setAttribute("type", this.getClass().getName());
		document.appendChild(messageElt);

		// Create the fileContent tag
		final Element fileContentElt = document.createElement("fileContent");
		messageElt.appendChild(fileContentElt);
		// Null content is encoded as an empty array, so this element is always present and always
		// valid Base64.
		fileContentElt.appendChild(document
		    .createTextNode(Base64.getEncoder().encodeToString(this.fileContent != null ? this.fileContent : new byte[0])));

		// Create the subFolder tag
		final Element subFolderElt = document.createElement("subFolder");
		messageElt.appendChild(subFolderElt);
		subFolderElt.appendChild(document.createTextNode(this.subFolder));

		// Get the content as a string and return
		try (final StringWriter writer = new StringWriter()) {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// INDENT only turns indentation on; this property sets the width to three spaces per
			// level.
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

		// Load the file content
		this.fileContent = Base64.getDecoder()
		    .decode((String) xPath.evaluate("/message/fileContent", document, XPathConstants.STRING));

		// Load the subFolder
		this.subFolder = (String) xPath.evaluate("/message/subFolder", document, XPathConstants.STRING);

		// This instance itself is filled and returned, not a new one.
		return this;
	}
}
