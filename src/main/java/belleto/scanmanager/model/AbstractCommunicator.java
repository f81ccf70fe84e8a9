/*
 * Frames messages on a byte stream as a four-byte length, converted by Utils, followed by the
 * serialized AbstractMessage body. readMessage and writeMessage mirror each other, so bytes
 * written by one are read back by the other. Each failure, including end of stream, surfaces as an
 * IOException wrapping the cause.
 */
package belleto.scanmanager.model;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import belleto.scanmanager.model.messages.AbstractMessage;

public abstract class AbstractCommunicator {

	private static final int READ_CHUNK_SIZE = 8192;

	protected AbstractMessage readMessage(final InputStream in) throws IOException {
		try {
			final byte[] sizeBuffer = new byte[4];
			int read = in.readNBytes(sizeBuffer, 0, sizeBuffer.length);
			if (read < sizeBuffer.length) {
				throw new EOFException("End of stream before message size");
			}
			final int size = Utils.toInt(sizeBuffer);

			// A zero or negative length is rejected before any buffer is sized from it.
			if (size == 0) {
				throw new IOException("Empty message");
			}
			if (size < 0) {
				throw new IOException("Invalid message size: " + size);
			}

			// The chunk is capped at READ_CHUNK_SIZE; for a size of 20000, reads request at most
			// 8192, then 8192, then 3616 bytes.
			final byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
			final ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
			for (int totalRead = 0; totalRead < size; totalRead += read) {
				read = in.read(chunk, 0, Math.min(chunk.length, size - totalRead));
				if (read < 0) {
					throw new EOFException("End of stream before end of message");
				}
				received.write(chunk, 0, read);
			}
			final byte[] buffer = received.toByteArray();

			return AbstractMessage.unserialize(buffer);
		} catch (XPathExpressionException | InstantiationException | IllegalAccessException | ClassNotFoundException | SAXException | ParserConfigurationException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Synchronized on this instance so that the length and body of concurrent writes cannot
	 * interleave.
	 */
	protected synchronized void writeMessage(final OutputStream out, final AbstractMessage message) throws IOException {
		try {
			final byte[] serialized = message.serialize();
			out.write(Utils.toArray(serialized.length));
			out.write(serialized);
			out.flush();
		} catch (ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException | IOException e) {
			throw new IOException(e);
		}
	}
}
