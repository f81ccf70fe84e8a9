/*
 * Writes protocol messages through AbstractCommunicator's writeMessage and reads them back with
 * readMessage. It checks that every field survives and that file contents and chunked updates come
 * back byte for byte. It also checks that a length prefix split over many reads is reassembled,
 * and that cut, mistyped or DOCTYPE-bearing input raises IOException. The class extends
 * AbstractCommunicator only to reach those two methods, which roundTrip chains through an
 * in-memory buffer.
 */
package belleto.scanmanager.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.lf5.LogLevel;
import org.junit.jupiter.api.Test;

import belleto.scanmanager.model.messages.AbstractMessage;
import belleto.scanmanager.model.messages.CloseConnectionMessage;
import belleto.scanmanager.model.messages.IAmMessage;
import belleto.scanmanager.model.messages.LogLevelErrorMessage;
import belleto.scanmanager.model.messages.LogLevelMessage;
import belleto.scanmanager.model.messages.LogLevelSuccessMessage;
import belleto.scanmanager.model.messages.LogMessage;
import belleto.scanmanager.model.messages.OptionsMessage;
import belleto.scanmanager.model.messages.ShutdownMessage;
import belleto.scanmanager.model.messages.SnapshotErrorMessage;
import belleto.scanmanager.model.messages.SnapshotMessage;
import belleto.scanmanager.model.messages.SnapshotSuccessMessage;
import belleto.scanmanager.model.messages.StreamErrorMessage;
import belleto.scanmanager.model.messages.StreamMessage;
import belleto.scanmanager.model.messages.UpdateMessage;
import belleto.scanmanager.model.messages.WhoAreYouMessage;

/**
 * The protocol's messages through AbstractCommunicator's own framing.
 */
class MessagesTest extends AbstractCommunicator {

	/**
	 * Frames a message into a byte buffer and parses that buffer back, so a field lost or garbled
	 * on either side fails the caller's assertion.
	 */
	private AbstractMessage roundTrip(final AbstractMessage message) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeMessage(out, message);
		return readMessage(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void everyMessageComesBackWithItsContent() throws IOException {
		final WhoAreYouMessage who = (WhoAreYouMessage) roundTrip(new WhoAreYouMessage(9021, 1000));
		assertEquals(9021, who.getHeartbeatPort());
		assertEquals(1000, who.getHeartbeatPeriod());

		final IAmMessage iAm = (IAmMessage) roundTrip(new IAmMessage("AA:BB", "1.2.0", "-t 300 -br 60"));
		assertEquals(Arrays.asList("AA:BB", "1.2.0", "-t 300 -br 60"), Arrays.asList(iAm.getName(), iAm.getVersion(), iAm.getOptions()));

		assertTrue(((CloseConnectionMessage) roundTrip(new CloseConnectionMessage(true))).isResend());
		assertEquals("-br 70", ((OptionsMessage) roundTrip(new OptionsMessage("-br 70"))).getOptions());
		// The tests' JVM runs with a default charset other than UTF-8, as the master's hosts may.
		assertEquals("-a Façade", ((OptionsMessage) roundTrip(new OptionsMessage("-a Façade"))).getOptions());
		// The same non-ASCII text is checked in IAmMessage, whose options field is encoded as part
		// of a different message.
		assertEquals("-a Façade", ((IAmMessage) roundTrip(new IAmMessage("AA:BB", "1.2.0", "-a Façade"))).getOptions());
		assertTrue(((ShutdownMessage) roundTrip(new ShutdownMessage(true))).isReboot());
		assertTrue(roundTrip(new StreamMessage()) instanceof StreamMessage);
		assertEquals("no camera", ((StreamErrorMessage) roundTrip(new StreamErrorMessage("no camera"))).getMessage());
		assertEquals("read only", ((LogLevelErrorMessage) roundTrip(new LogLevelErrorMessage("read only"))).getMessage());
		assertEquals(LogLevel.DEBUG, ((LogLevelMessage) roundTrip(new LogLevelMessage(LogLevel.DEBUG))).getLevel());
		assertEquals(LogLevel.WARN, ((LogLevelSuccessMessage) roundTrip(new LogLevelSuccessMessage(LogLevel.WARN))).getLevel());

		// LogMessage is filled through setters, and its byte content must come back unchanged.
		final LogMessage log = new LogMessage();
		log.setLevel(LogLevel.INFO);
		log.setContent(new byte[] {1, 2, 3});
		final LogMessage logBack = (LogMessage) roundTrip(log);
		assertEquals(LogLevel.INFO, logBack.getLevel());
		assertArrayEquals(new byte[] {1, 2, 3}, logBack.getContent());

		// The three fields are joined into one string so one assertion covers them all, including
		// the boolean.
		final SnapshotMessage snapshot = (SnapshotMessage) roundTrip(new SnapshotMessage("2026-01-01_10-00-00", "160:120:70", true));
		assertEquals("2026-01-01_10-00-00 160:120:70 true", snapshot.getSubFolder() + " " + snapshot.getThumbnailInformation() + " " + snapshot.isPolychrome());

		final SnapshotErrorMessage error = (SnapshotErrorMessage) roundTrip(new SnapshotErrorMessage("busy", "set", "AA:BB"));
		assertEquals("busy set AA:BB", error.getMessage() + " " + error.getSubFolder() + " " + error.getSlaveName());
	}

	@Test
	void filesComeBackWhole() throws IOException {
		final File file = File.createTempFile("message-", ".bin");
		file.deleteOnExit();
		// 1 MiB plus 10 bytes, which the update splits into exactly two chunks, as asserted below.
		// The last byte differs from the rest, so a lost or shortened tail shows.
		final byte[] content = new byte[1024 * 1024 + 10];
		Arrays.fill(content, (byte) 7);
		content[content.length - 1] = 9;
		Files.write(file.toPath(), content);

		// The message is built from a file path and must carry that file's bytes.
		final SnapshotSuccessMessage success = (SnapshotSuccessMessage) roundTrip(new SnapshotSuccessMessage(file.getPath(), "set"));
		assertArrayEquals(content, success.getFileContent());
		assertEquals("set", success.getSubFolder());

		final List<UpdateMessage> chunks = UpdateMessage.newMessages(file, "slave-", ".tar.gz");
		assertEquals(2, chunks.size());
		final ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (final UpdateMessage chunk : chunks) {
			final UpdateMessage back = (UpdateMessage) roundTrip(chunk);
			// Every chunk must carry the same id as the first.
			assertEquals(chunks.get(0).getId(), back.getId());
			assertEquals(".tar.gz", back.getSuffix());
			// Chunks are joined in list order, and the result must equal the original file.
			joined.write(back.getFileContent());
		}
		assertArrayEquals(content, joined.toByteArray());
	}

	@Test
	void aSizeArrivingInPiecesIsReadWhole() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeMessage(out, new OptionsMessage("-t 300"));
		// Returns at most one byte per bulk read, so the length prefix and the body must be
		// gathered across repeated reads.
		final InputStream byteByByte = new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals("-t 300", ((OptionsMessage) readMessage(byteByByte)).getOptions());
	}

	@Test
	void brokenStreamsFail() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeMessage(out, new OptionsMessage("-t 300"));
		// Dropping the last 5 bytes leaves the body shorter than its prefix declares.
		final byte[] cut = Arrays.copyOf(out.toByteArray(), out.size() - 5);
		assertThrows(IOException.class, () -> readMessage(new ByteArrayInputStream(cut)));

		// A class name that does not exist and a class that is not a message must both be refused.
		for (final String type : new String[] {"belleto.scanmanager.model.messages.NoSuchMessage", "java.lang.String"}) {
			final byte[] xml = ("<message type=\"" + type + "\"/>").getBytes(StandardCharsets.UTF_8);
			final ByteArrayOutputStream framed = new ByteArrayOutputStream();
			// The raw XML is framed by hand with a prefix from Utils.toArray, so only the body can
			// be at fault.
			framed.write(Utils.toArray(xml.length));
			framed.write(xml);
			assertThrows(IOException.class, () -> readMessage(new ByteArrayInputStream(framed.toByteArray())));
		}

		// Apart from its document type declaration with an internal entity, this is a valid
		// StreamMessage, so the failure can only come from that declaration.
		final byte[] doctype = "<!DOCTYPE m [<!ENTITY x \"y\">]><message type=\"belleto.scanmanager.model.messages.StreamMessage\"/>".getBytes(StandardCharsets.UTF_8);
		final ByteArrayOutputStream framed = new ByteArrayOutputStream();
		framed.write(Utils.toArray(doctype.length));
		framed.write(doctype);
		assertThrows(IOException.class, () -> readMessage(new ByteArrayInputStream(framed.toByteArray())));
	}
}
