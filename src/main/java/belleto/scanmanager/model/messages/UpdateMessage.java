package belleto.scanmanager.model.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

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
 * The class to notify of available updates.
 *
 */
public class UpdateMessage extends AbstractMessage {
	/** Used for serialization. */
	private static final long serialVersionUID = -463825257256386613L;

	/** The file chunk size. */
	private static final int CHUNK_SIZE = 1024 * 1024;

	/** The id to assemble the updates. */
	private String id;
	/** The file content. */
	private byte[] fileContent;

	/** The prefix. */
	private String prefix;
	/** The suffix. */
	private String suffix;
	/** The expected total chunks. */
	private int totalChunks;
	/** The chunk number of the current message. */
	private int chunkNumber;

	/**
	 * Default constructor - used for serialization.
	 */
	public UpdateMessage() {
		// Nothing to do
	}

	/**
	 * Custom constructor.
	 *
	 * @param theId The id shared by all chunks of the update
	 * @param theFileContent The content of this chunk
	 * @param thePrefix The prefix
	 * @param theSuffix The suffix
	 * @param theTotalChunks The expected total chunks
	 * @param theChunkNumber The chunk number of this message
	 */
	private UpdateMessage(final String theId, final byte[] theFileContent, final String thePrefix,
	    final String theSuffix, final int theTotalChunks, final int theChunkNumber) {
		// Only newMessages builds filled instances, so every chunk of one file shares id, prefix,
		// suffix and totalChunks.
		this.id = theId;
		this.fileContent = theFileContent;
		this.prefix = thePrefix;
		this.suffix = theSuffix;
		this.totalChunks = theTotalChunks;
		this.chunkNumber = theChunkNumber;
	}

	/**
	 * Create the messages list.
	 *
	 * @param theUpdateFile The update file
	 * @param thePrefix The prefix
	 * @param theSuffix The suffix
	 *
	 * @return The messages
	 * @throws IOException When the file is null or cannot be read
	 */
	public static final List<UpdateMessage> newMessages(final File theUpdateFile, final String thePrefix,
	    final String theSuffix) throws IOException {
		final List<UpdateMessage> messages = new ArrayList<>();
		// One random id is drawn per file and given to every chunk, so the chunks of one update
		// can be grouped on arrival.
		final String id = UUID.randomUUID().toString();

		// A null file throws IOException instead of returning an empty list.
		if (theUpdateFile != null) {
			// Load the file content
			final byte[] fileContent;

			try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				try (final InputStream in = new FileInputStream(theUpdateFile)) {
					final int bufferSize = 1024;
					final byte[] buffer = new byte[bufferSize];

					for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
						out.write(buffer, 0, length);
					}
				}

				// The whole file is held in memory before it is split.
				fileContent = out.toByteArray();
			}

			// Compute the number of updates to be sent
			final int totalChunks = fileContent.length / CHUNK_SIZE + ((fileContent.length % CHUNK_SIZE) != 0 ? 1 : 0);
			// This is ceiling division. A 2,621,440-byte file gives 2 full chunks plus 1 partial,
			// so 3, and the last holds 524,288 bytes. An empty file gives 0 chunks and an empty
			// list.
			for (int i = 0; i < totalChunks; i++) {
				// Chunk numbers run from 1 to totalChunks. Math.min trims the last slice to the
				// end of the file.
				messages
				    .add(new UpdateMessage(id, Arrays.copyOfRange(fileContent, i * CHUNK_SIZE,
				        Math.min((i + 1) * CHUNK_SIZE, fileContent.length)),
				        thePrefix, theSuffix, totalChunks, i + 1));
			}

			// The list is in chunk order, first chunk first.
			return messages;
		} else {
			throw new IOException("The update file cannot be null.");
		}
	}

	/**
	 * Getter
	 *
	 * @return The id
	 */
	public String getId() {
		return this.id;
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
	 * @return The prefix
	 */
	public String getPrefix() {
		return this.prefix;
	}

	/**
	 * Getter
	 *
	 * @return The suffix
	 */
	public String getSuffix() {
		return this.suffix;
	}

	/**
	 * Getter
	 *
	 * @return The totalChunks
	 */
	public final int getTotalChunks() {
		return this.totalChunks;
	}

	/**
	 * Getter
	 *
	 * @return The chunkNumber
	 */
	public int getChunkNumber() {
		return this.chunkNumber;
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

		// Set the ID
		messageElt.setAttribute("id", this.id);

		// Create the fileContent tag
		final Element fileContentElt = document.createElement("fileContent");
		messageElt.appendChild(fileContentElt);
		fileContentElt.appendChild(document
        .createTextNode(Base64.getEncoder().encodeToString(this.fileContent != null ? this.fileContent : new byte[0])));
		// The chunk counters are attributes of fileContent, and fromXml reads them from there.
		// Moving them breaks reading.
		fileContentElt.setAttribute("totalChunks", Integer.toString(this.totalChunks));
		fileContentElt.setAttribute("chunkNumber", Integer.toString(this.chunkNumber));

		// Create the prefix tag
		final Element prefixElt = document.createElement("prefix");
		messageElt.appendChild(prefixElt);
		prefixElt.appendChild(document.createTextNode(this.prefix));

		// Create the suffix tag
		final Element suffixElt = document.createElement("suffix");
		messageElt.appendChild(suffixElt);
		suffixElt.appendChild(document.createTextNode(this.suffix));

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

		// Load the ID
		this.id = (String) xPath.evaluate("/message/@id", document, XPathConstants.STRING);

		// Load the file content
		this.fileContent = Base64.getDecoder()
		    .decode((String) xPath.evaluate("/message/fileContent", document, XPathConstants.STRING));

		// Load the total chunks amount
		this.totalChunks = ((Double) xPath.evaluate("/message/fileContent/@totalChunks", document, XPathConstants.NUMBER))
		    .intValue();

		// Load the chunk number
		this.chunkNumber = ((Double) xPath.evaluate("/message/fileContent/@chunkNumber", document, XPathConstants.NUMBER))
		    .intValue();

		// Load the prefix
		this.prefix = (String) xPath.evaluate("/message/prefix", document, XPathConstants.STRING);

		// Load the suffix
		this.suffix = (String) xPath.evaluate("/message/suffix", document, XPathConstants.STRING);
		// A missing totalChunks or chunkNumber attribute evaluates to NaN, which intValue turns
		// into 0. A missing fileContent decodes to an empty array, and a missing prefix or suffix
		// reads as an empty string.
		return this;
	}
}
