/*
 * Builds a minimal JPEG in memory whose APP1 segment holds little-endian TIFF data, writes it to a
 * temporary file and reads it back through ExifReader. The test checks two results: the thumbnail
 * bytes found through IFD1, and the reader's text dump, which must list a tag it does not
 * recognise together with its value.
 */
package belleto.scanmanager.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The thumbnail of a snapshot, from Exif data in the byte order other cameras write.
 */
class ExifReaderTest {

	private static final short LONG = 4;

	@Test
	void aLittleEndianFileGivesItsThumbnailAndKeepsUnknownTags() throws Exception {
		final byte[] thumbnail = {1, 2, 3, 4, 5};
		// TIFF header, IFD0 with one tag no list names, IFD1 with the thumbnail's offset and size.
		final ByteBuffer tiff = ByteBuffer.allocate(61).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put("II".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0x2A).putInt(8);
		// IFD0 starts at offset 8 and has one entry. The tag's type is 3, an unsigned short. In
		// little-endian order, putInt(7) places 7 in the first two bytes of the four-byte value
		// field. The next-IFD link 26 is 8 + 2 + 12 + 4.
		tiff.putShort((short) 1).putShort((short) 0x9999).putShort((short) 3).putInt(1).putInt(7).putInt(26);
		// IFD1 at 26 spans 2 + 24 + 4 bytes, so the thumbnail starts at 56 and the buffer ends at
		// 56 + 5 = 61.
		tiff.putShort((short) 2).putShort((short) 0x0201).putShort(LONG).putInt(1).putInt(56);
		// A next-IFD offset of 0 ends the IFD chain after IFD1.
		tiff.putShort((short) 0x0202).putShort(LONG).putInt(1).putInt(thumbnail.length).putInt(0);
		tiff.put(thumbnail);

		final ByteBuffer jpeg = ByteBuffer.allocate(4 + 2 + 6 + tiff.capacity());
		// The APP1 length counts itself, the six-byte Exif header and the TIFF data: 2 + 6 + 61 =
		// 69.
		jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (2 + 6 + tiff.capacity()));
		jpeg.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
		final File file = File.createTempFile("exif-", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), jpeg.array());

		final ExifReader reader = new ExifReader(file);
		assertArrayEquals(thumbnail, reader.getThumbnail());
		assertTrue(reader.toString().contains("Unknown tag[UNSIGNED_SHORT]: 7"), reader.toString());
	}
}
