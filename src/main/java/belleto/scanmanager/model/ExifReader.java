/*
 * Parses the Exif metadata block at the start of a JPEG file and keeps its entries and any
 * embedded thumbnail. The constructor reads the file once: checkConsistency and checkMarkers
 * validate the leading markers and headers and return the APP1 payload starting at the TIFF
 * header. readIFDs then walks the chain of IFDs in that payload, decoding each entry through
 * evaluateTag and evaluateTagComponent. extractThumbnail locates the thumbnail bytes from two of
 * those entries. The to* helpers share the littleEndian flag, which stays false until the TIFF
 * header has been read, so the markers and headers are always decoded big-endian.
 */
package belleto.scanmanager.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ExifReader {
	/**
	 * Masks a byte to 0..255 so sign extension does not leak into the bits above it while the to*
	 * helpers assemble a number.
	 */
	private static final int UNSIGN = 0xFF;
	/**
	 * Markers are compared as two-byte big-endian numbers, and checkMarkers expects APP1 to come
	 * immediately after SOI with nothing in between.
	 */
	private static final int SOI_MARKER = 0xFFD8;
	private static final int APP1_MARKER = 0xFFE1;
	/**
	 * Compared against the six bytes that follow the APP1 length, read as a big-endian long.
	 */
	private static final long EXIF_HEADER = 0x457869660000L;
	/**
	 * Both constants are the full eight-byte TIFF header read big-endian, because littleEndian is
	 * still false when checkConsistency compares them, whichever byte order the file uses.
	 */
	private static final long TIFF_HEADER_LITTLE_ENDIAN = 0x49492A0008000000L;
	private static final long TIFF_HEADER_BIG_ENDIAN = 0x4D4D002A00000008L;
	/**
	 * Bytes 2 and 3 of the TIFF header read big-endian: 2A 00 in an "II" header gives 0x2A00 and
	 * 00 2A in an "MM" header gives 0x002A.
	 */
	private static final int TAG_MARK_LITTLE_ENDIAN = 0x2A00;
	private static final int TAG_MARK_BIG_ENDIAN = 0x002A;

	/**
	 * Maps 16-bit tag numbers to printable names; ids above 0x7FFF wrap to negative shorts, e.g.
	 * 0x8769 becomes -30871, which still matches because toShort wraps the file's bytes the same
	 * way.
	 */
	private enum Tag {
		// IFD0 tags
		// misc
		ImageDescription((short) 0x010E, "ImageDescription"),
		Make((short) 0x010F, "Make"),
		Model((short) 0x0110, "Model"),
		Orientation((short) 0x0112, "Orientation"),
		XResolution((short) 0x011A, "XResolution"),
		YResolution((short) 0x011B, "YResolution"),
		ResolutionUnit((short) 0x0128, "ResolutionUnit"),
		Software((short) 0x0131, "Software"),
		DateTime((short) 0x0132, "DateTime"),
		WhitePoint((short) 0x013E, "WhitePoint"),
		PrimaryChromaticities((short) 0x013F, "PrimaryChromaticities"),
		YCbCrCoefficients((short) 0x0211, "YCbCrCoefficients"),
		YCbCrPositioning((short) 0x0213, "YCbCrPositioning"),
		ReferenceBlackWhite((short) 0x0214, "ReferenceBlackWhite"),
		Copyright((short) 0x8298, "Copyright"),
		// directory pointer
		ExifOffset((short) 0x8769, "ExifOffset"),
		// related with photo shooting
		ExposureTime((short) 0x829A, "ExposureTime"),
		FNumber((short) 0x829D, "FNumber"),
		ExposureProgram((short) 0x8822, "ExposureProgram"),
		ISOSpeedRatings((short) 0x8827, "ISOSpeedRatings"),
		ExifVersion((short) 0x9000, "ExifVersion"),
		DateTimeOriginal((short) 0x9003, "DateTimeOriginal"),
		DateTimeDigitized((short) 0x9004, "DateTimeDigitized"),
		ComponentConfiguration((short) 0x9101, "ComponentConfiguration"),
		CompressedBitsPerPixel((short) 0x9102, "CompressedBitsPerPixel"),
		ShutterSpeedValue((short) 0x9201, "ShutterSpeedValue"),
		ApertureValue((short) 0x9202, "ApertureValue"),
		BrightnessValue((short) 0x9203, "BrightnessValue"),
		ExposureBiasValue((short) 0x9204, "ExposureBiasValue"),
		MaxApertureValue((short) 0x9205, "MaxApertureValue"),
		SubjectDistance((short) 0x9206, "SubjectDistance"),
		MeteringMode((short) 0x9207, "MeteringMode"),
		LightSource((short) 0x9208, "LightSource"),
		Flash((short) 0x9209, "Flash"),
		FocalLength((short) 0x920A, "FocalLength"),
		MakerNote((short) 0x927C, "MakerNote"),
		UserComment((short) 0x9286, "UserComment"),
		FlashPixVersion((short) 0xA000, "FlashPixVersion"),
		ColorSpace((short) 0xA001, "ColorSpace"),
		ExifImageWidth((short) 0xA002, "ExifImageWidth"),
		ExifImageHeight((short) 0xA003, "ExifImageHeight"),
		RelatedSoundFile((short) 0xA004, "RelatedSoundFile"),
		ExifInteroperabilityOffset((short) 0xA005, "ExifInteroperabilityOffset"),
		FocalPlaneXResolution((short) 0xA20E, "FocalPlaneXResolution"),
		FocalPlaneYResolution((short) 0xA20F, "FocalPlaneYResolution"),
		FocalPlaneResolutionUnit((short) 0xA210, "FocalPlaneResolutionUnit"),
		SensingMethod((short) 0xA217, "SensingMethod"),
		FileSource((short) 0xA300, "FileSource"),
		SceneType((short) 0xA301, "SceneType"),

		// IFD1 - thumbnail
		ImageWidth((short) 0x0100, "ImageWidth"),
		ImageLength((short) 0x0101, "ImageLength"),
		BitsPerSample((short) 0x0102, "BitsPerSample"),
		Compression((short) 0x0103, "Compression"),
		PhotometricInterpretation((short) 0x0106, "PhotometricInterpretation"),
		StripOffsets((short) 0x0111, "StripOffsets"),
		SamplesPerPixel((short) 0x0115, "SamplesPerPixel"),
		RowsPerStrip((short) 0x0116, "RowsPerStrip"),
		StripByteConunts((short) 0x0117, "StripByteConunts"),
		PlanarConfiguration((short) 0x011C, "PlanarConfiguration"),
		JpegIFOffset((short) 0x0201, "JpegIFOffset"),
		JpegIFByteCount((short) 0x0202, "JpegIFByteCount"),
		YCbCrSubSampling((short) 0x0212, "YCbCrSubSampling"),
		NewSubfileType((short) 0x00FE, "NewSubfileType"),
		SubfileType((short) 0x00FF, "SubfileType"),
		TransferFunction((short) 0x012D, "TransferFunction"),
		Artist((short) 0x013B, "Artist"),
		Predictor((short) 0x013D, "Predictor"),
		TileWidth((short) 0x0142, "TileWidth"),
		TileLength((short) 0x0143, "TileLength"),
		TileOffsets((short) 0x0144, "TileOffsets"),
		TileByteCounts((short) 0x0145, "TileByteCounts"),
		SubIFDs((short) 0x014A, "SubIFDs"),
		JPEGTables((short) 0x015B, "JPEGTables"),
		CFARepeatPatternDim((short) 0x828D, "CFARepeatPatternDim"),
		CFAPattern((short) 0x828E, "CFAPattern"),
		BatteryLevel((short) 0x828F, "BatteryLevel"),
		IPTC_NAA((short) 0x83BB, "IPTC/NAA"),
		InterColorProfile((short) 0x8773, "InterColorProfile"),
		SpectralSensitivity((short) 0x8824, "SpectralSensitivity"),
		GPSInfo((short) 0x8825, "GPSInfo"),
		OECF((short) 0x8828, "OECF"),
		Interlace((short) 0x8829, "Interlace"),
		TimeZoneOffset((short) 0x882A, "TimeZoneOffset"),
		SelfTimerMode((short) 0x882B, "SelfTimerMode"),
		FlashEnergy((short) 0x920B, "FlashEnergy"),
		SpatialFrequencyResponse((short) 0x920C, "SpatialFrequencyResponse"),
		Noise((short) 0x920D, "Noise"),
		ImageNumber((short) 0x9211, "ImageNumber"),
		SecurityClassification((short) 0x9212, "SecurityClassification"),
		ImageHistory((short) 0x9213, "ImageHistory"),
		SubjectLocation((short) 0x9214, "SubjectLocation"),
		ExposureIndex((short) 0x9215, "ExposureIndex"),
		TIFF_EPStandardID((short) 0x9216, "TIFF/EPStandardID"),
		SubSecTime((short) 0x9290, "SubSecTime"),
		SubSecTimeOriginal((short) 0x9291, "SubSecTimeOriginal"),
		SubSecTimeDigitized((short) 0x9292, "SubSecTimeDigitized"),
		_FlashEnergy((short) 0xA20B, "FlashEnergy"),
		_SpatialFrequencyResponse((short) 0xA20C, "SpatialFrequencyResponse"),
		_SubjectLocation((short) 0xA214, "SubjectLocation"),
		_ExposureIndex((short) 0xA215, "ExposureIndex"),
		_CFAPattern((short) 0xA302, "CFAPattern");
		
		private final short id;
		private final String name;

		private Tag(short theId, String theName) {
			id = theId;
			name = theName;
		}

		public short getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Linear search that returns the first constant with that id, or null for an unlisted id;
		 * readIFDs keeps such entries with a null tag. Several constants share a printed name,
		 * e.g. FlashEnergy at 0x920B and 0xA20B.
		 */
		private static Tag getTagById(short anId) {
			for (Tag tag : Tag.values()) {
				if (tag.getId() == anId) {
					return tag;
				}
			}
			return null;
		}
	}

	/**
	 * Pairs each Exif format code with the byte width of one component, which readIFDs multiplies
	 * by the component count to size a value.
	 */
	private enum DataFormat {
		UNSIGNED_BYTE((short) 0x0001, 1),
		ASCII_STRINGS((short) 0x0002, 1),
		UNSIGNED_SHORT((short) 0x0003, 2),
		UNSIGNED_LONG((short) 0x0004, 4),
		UNSIGNED_RATIONAL((short) 0x0005, 8),
		SIGNED_BYTE((short) 0x0006, 1),
		UNDEFINED((short) 0x0007, 1),
		SIGNED_SHORT((short) 0x0008, 2),
		SIGNED_LONG((short) 0x0009, 4),
		SIGNED_RATIONAL((short) 0x000A, 8),
		SINGLE_FLOAT((short) 0x000B, 4),
		DOUBLE_FLOAT((short) 0x000C, 8);
		
		private final short id;
		private final int bytesPerComponent;

		private DataFormat(short theId, int theBytesPerComponent) {
			id = theId;
			bytesPerComponent = theBytesPerComponent;
		}

		public final short getId() {
			return id;
		}

		public final int getBytesPerComponent() {
			return bytesPerComponent;
		}

		/**
		 * Returns null for an unlisted format code; readIFDs then skips the entry, because without
		 * a width its value cannot be sized.
		 */
		private static DataFormat getDataFormatById(short anId) {
			for (DataFormat dataFormat : DataFormat.values()) {
				if (dataFormat.getId() == anId) {
					return dataFormat;
				}
			}
			return null;
		}
	}

	/**
	 * One decoded directory entry. The tag may be null, and the value is a boxed number, a String
	 * for ASCII data, or an Object[] when the count is not one.
	 */
	private static class IFDEntry {
		private final Tag tag;
		private final DataFormat dataFormat;
		private final Object value;

		IFDEntry(Tag theTag, DataFormat theDataFormat, Object theValue) {
			tag = theTag;
			dataFormat = theDataFormat;
			value = theValue;
		}

		public Tag getTag() {
			return tag;
		}

		public DataFormat getDataFormat() {
			return dataFormat;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			// getDataFormat() is not null-checked here because readIFDs only builds entries whose
			// format was recognised.
			return (tag != null ? tag.getName() : "Unknown tag") + "[" + getDataFormat().name() + "]: " + value;
		}
	}

	private final File file;
	// Set from the TIFF header once it is checked; the IFDs and their values follow it.
	private boolean littleEndian;
	/**
	 * One list per IFD in link order, starting with the IFD whose offset is in the TIFF header;
	 * entries that could not be decoded are left out.
	 */
	private List<List<IFDEntry>> ifds;
	/**
	 * Stays null unless extractThumbnail finds a valid offset and length inside the APP1 payload.
	 */
	private byte[] thumbnail;

	/**
	 * All parsing happens here, so a file that fails a check throws IOException and produces no
	 * reader.
	 */
	public ExifReader(File theFile) throws IOException {
		file = theFile;
		read();
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	private void read() throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] app1DataArray = checkConsistency(in);
			// Set only after the headers are checked, because checkConsistency relies on the
			// default false to read the markers big-endian; readIFDs and extractThumbnail need the
			// flag and must follow it.
			littleEndian = app1DataArray[0] == 'I';
			ifds = readIFDs(app1DataArray);
			extractThumbnail(app1DataArray);
		}
	}

	/**
	 * All offsets are relative to the start of app1DataArray, which is the TIFF header. Each IFD
	 * is a two-byte entry count, then 12-byte entries (tag 2, format 2, count 4, value or value
	 * offset 4), then a four-byte link to the next IFD, where 0 ends the chain.
	 */
	private List<List<IFDEntry>> readIFDs(byte[] app1DataArray) {
		final int offsetToNextIFDOffset = 4;
		final int offsetToNextIFDLength = 4;
		final int numberOfEntriesLength = 2;
		final int innerValueOffset = 8;
		final int innerValueSize = 4;
		final int ifdEntryLength = 12;
		List<List<IFDEntry>> theIfds = new ArrayList<>();
		Set<Integer> visitedOffsets = new HashSet<>();
		
		int offset;
		// The first link is bytes 4 to 7 of the TIFF header; after the inner loop, offset sits
		// just past the last entry, where the next link is read. Arrays.copyOfRange pads with
		// zeros past the array end, so a link cut off by the end reads partly or wholly as zero.
		for (int offsetToNextIFD = toInt(Arrays.copyOfRange(app1DataArray, offsetToNextIFDOffset, offsetToNextIFDOffset + offsetToNextIFDLength)); //
				offsetToNextIFD != 0; //
				offsetToNextIFD = toInt(Arrays.copyOfRange(app1DataArray, offset, offset + offsetToNextIFDLength))) {
			// Stops on an offset outside the payload or one already visited, so a link chain that
			// loops back on itself ends instead of running forever.
			if (offsetToNextIFD < 0 || offsetToNextIFD > app1DataArray.length - numberOfEntriesLength || !visitedOffsets.add(offsetToNextIFD)) {
				break;
			}
			List<IFDEntry> ifd = new ArrayList<>();
			theIfds.add(ifd);
			offset = offsetToNextIFD;
			int numberOfEntries = toInt(Arrays.copyOfRange(app1DataArray, offset, offset + numberOfEntriesLength));
			offset += numberOfEntriesLength;
			// Entries that would run past the payload end are not read, even if the count claims
			// more.
			for (int i = 0; i < numberOfEntries && offset <= app1DataArray.length - ifdEntryLength; i++) {
				Tag tag = Tag.getTagById(toShort(Arrays.copyOfRange(app1DataArray, offset, offset + 2)));
				DataFormat dataFormat = DataFormat.getDataFormatById(toShort(Arrays.copyOfRange(app1DataArray, offset + 2, offset + 4)));
				int numberOfComponents = toInt(Arrays.copyOfRange(app1DataArray, offset + 4, offset + 8));
				if (dataFormat != null && numberOfComponents >= 0) {
					// Computed as a long so a huge component count cannot overflow, e.g.
					// 0x7FFFFFFF components of an 8-byte rational.
					long valueSize = (long) numberOfComponents * dataFormat.getBytesPerComponent();
					byte[] rawValue = null;
					// values larger than the entry's value field are stored elsewhere and referenced by offset
					if(valueSize > innerValueSize) {
						int valueOffset = toInt(Arrays.copyOfRange(app1DataArray, offset + innerValueOffset, offset + innerValueOffset + innerValueSize));
						// A negative or out-of-range offset leaves rawValue null and the entry is
						// dropped.
						if (valueOffset >= 0 && valueOffset + valueSize <= app1DataArray.length) {
							rawValue = Arrays.copyOfRange(app1DataArray, valueOffset, valueOffset + (int) valueSize);
						}
					} else {
						// Values of up to four bytes sit in the value field itself; all four bytes
						// are copied, and evaluateTag reads only count times width of them, e.g.
						// two UNSIGNED_SHORT components use all four.
						rawValue = Arrays.copyOfRange(app1DataArray, offset + innerValueOffset, offset + innerValueOffset + innerValueSize);
					}
					if (rawValue != null) {
						Object value = evaluateTag(rawValue, dataFormat, numberOfComponents);
						ifd.add(new IFDEntry(tag, dataFormat, value));
					}
				}
				offset += ifdEntryLength;
			}
		}
		
		return theIfds;
	}

	/**
	 * Reads the fixed front of the file and returns the APP1 payload after the Exif header. The
	 * stream must be at offset 0, and littleEndian must still be false so every field here reads
	 * big-endian.
	 */
	private byte[] checkConsistency(InputStream in) throws IOException {
		final int exifHeaderLength = 6;
		final int tiffHeaderLength = 8;
		final String littleEndian = "II";
		final String bigEndian = "MM";
		checkMarkers(in);
		// APP1 Data Length
		byte[] app1DataSizeArray = new byte[2];
		in.read(app1DataSizeArray);
		int app1DataSize = toInt(app1DataSizeArray);
		// The length counts its own two bytes; requiring at least 2 + 6 + 8 = 16 guarantees the
		// payload holds a full eight-byte TIFF header.
		if (app1DataSize < app1DataSizeArray.length + exifHeaderLength + tiffHeaderLength) {
			throw new IOException("APP1 Data Length not correct: " + app1DataSize);
		}

		// EXIF Header
		byte[] exifHeaderArray = new byte[exifHeaderLength];
		in.read(exifHeaderArray);
		if (toLong(exifHeaderArray) != EXIF_HEADER) {
			throw new IOException(
					"Exif Header not correct: 0x" + Long.toHexString(toLong(exifHeaderArray)).toUpperCase() + " (should be 0x" + Long.toHexString(EXIF_HEADER).toUpperCase() + ")");
		}

		// APP1 Data
		byte[] app1DataArray = new byte[app1DataSize - app1DataSizeArray.length - exifHeaderArray.length];
		// Payload length is the APP1 length minus its two length bytes and the six Exif header
		// bytes, e.g. 4096 gives 4088 bytes.
		in.read(app1DataArray);
		// TIFF Header
		byte[] tiffHeaderArray = Arrays.copyOfRange(app1DataArray, 0, tiffHeaderLength);
		String byteAlign = new String(tiffHeaderArray, 0, 2);
		// Read while littleEndian is false, so it is compared with the byte-order-specific marks.
		short tagMark = (short) toInt(Arrays.copyOfRange(tiffHeaderArray, 2, 4));
		if (byteAlign.equals(littleEndian)) {
			if (toLong(tiffHeaderArray) != TIFF_HEADER_LITTLE_ENDIAN) {
				throw new IOException(
						"TIFF Header not correct: 0x" + Long.toHexString(toLong(tiffHeaderArray)).toUpperCase() + " (should be 0x" + Long.toHexString(TIFF_HEADER_LITTLE_ENDIAN).toUpperCase() + ")");
			}
		} else if (byteAlign.equals(bigEndian)) {
			if (toLong(tiffHeaderArray) != TIFF_HEADER_BIG_ENDIAN) {
				throw new IOException("TIFF Header not correct: 0x" + Long.toHexString(toLong(tiffHeaderArray)).toUpperCase() + " (should be 0x7777002A08000000)");
			}
		}
		if (byteAlign.equals(littleEndian) && tagMark != TAG_MARK_LITTLE_ENDIAN) {
			throw new IOException("TIFF Header not correct: 0x" + Integer.toHexString(tagMark).toUpperCase() + " (should be 0x" + Integer.toHexString(TAG_MARK_LITTLE_ENDIAN).toUpperCase() + ")");
		}
		if (byteAlign.equals(bigEndian) && tagMark != TAG_MARK_BIG_ENDIAN) {
			throw new IOException("TIFF Header not correct: 0x" + Integer.toHexString(tagMark).toUpperCase() + " (should be 0x002A)");
		}
		return app1DataArray;
	}

	/**
	 * Consumes exactly four bytes, leaving the stream at the APP1 length field that
	 * checkConsistency reads next.
	 */
	private void checkMarkers(InputStream in) throws IOException {
		// SOI Marker
		byte[] soiMarkerArray = new byte[2];
		in.read(soiMarkerArray);
		if(toInt(soiMarkerArray) != SOI_MARKER) {
			throw new IOException("SOI Marker not correct: 0x" + Integer.toHexString(toInt(soiMarkerArray)).toUpperCase() + " (should be 0x" + Integer.toHexString(SOI_MARKER).toUpperCase() + ")");
		}
		// APP1 Marker
		byte[] app1MarkerArray = new byte[2];
		in.read(app1MarkerArray);
		if(toInt(app1MarkerArray) != APP1_MARKER) {
			throw new IOException("APP1 Marker not correct: 0x" + Integer.toHexString(toInt(app1MarkerArray)).toUpperCase() + " (should be 0x" + Integer.toHexString(APP1_MARKER).toUpperCase() + ")");
		}
	}

	/**
	 * Decodes count components of one width each from data, so data must hold at least count times
	 * the width; a count of one returns the bare value and zero returns an empty array or empty
	 * String.
	 */
	private Object evaluateTag(byte[] data, DataFormat dataFormat, int numberOfComponents) {
		Object[] value = new Object[numberOfComponents];
		for (int component = 0; component < numberOfComponents; component++) {
			byte[] componentData = Arrays.copyOfRange(data, component * dataFormat.getBytesPerComponent(), (component + 1) * dataFormat.getBytesPerComponent());
			value[component] = evaluateTagComponent(dataFormat, componentData);
		}
		// Components were read as single bytes, so they are reassembled into a String with the
		// platform charset; any NUL bytes included in the count stay in the string.
		if (dataFormat == DataFormat.ASCII_STRINGS) {
			byte[] bytes = new byte[value.length];
			for (int i = 0; i < value.length; i++) {
				bytes[i] = (byte) value[i];
			}
			return new String(bytes);
		}
		if (numberOfComponents == 1) {
			return value[0];
		}
		return value;
	}

	/**
	 * Turns one component's bytes into a boxed value using the current byte order; every
	 * DataFormat constant has a case.
	 */
	private Object evaluateTagComponent(DataFormat dataFormat, byte[] componentData) {
		Object value;
		switch (dataFormat) {
		// UNSIGNED_BYTE goes through toShort on one byte, giving 0..255, and SIGNED_SHORT on two
		// bytes, giving a signed Short.
		case UNSIGNED_BYTE:
		case SIGNED_SHORT:
			value = toShort(componentData);
			break;
		// Kept as a signed Byte; evaluateTag turns ASCII components back into text.
		case ASCII_STRINGS:
		case SIGNED_BYTE:
		case UNDEFINED:
			value = componentData[0];
			break;
		// A two-byte value read into an int, so it stays in 0..65535.
		case UNSIGNED_SHORT:
			value = toInt(componentData);
			break;
		// Both read four bytes into a Long, the signed one with sign extension.
		case UNSIGNED_LONG:
			value = toLong(componentData);
			break;
		case SIGNED_LONG:
			value = (long) toInt(componentData);
			break;
		// Numerator over denominator as a double, e.g. 72 and 1 give 72.0; a zero denominator
		// yields infinity or NaN rather than an exception.
		case UNSIGNED_RATIONAL:
			value = (double) toLong(Arrays.copyOfRange(componentData, 0, 4)) / toLong(Arrays.copyOfRange(componentData, 4, 8));
			break;
		case SIGNED_RATIONAL:
			value = (double) toInt(Arrays.copyOfRange(componentData, 0, 4)) / toInt(Arrays.copyOfRange(componentData, 4, 8));
			break;
		case SINGLE_FLOAT:
			value = Float.intBitsToFloat(toInt(componentData));
			break;
		case DOUBLE_FLOAT:
			value = Double.longBitsToDouble(toLong(componentData));
			break;

		// Only reached if a DataFormat constant were added without its own case.
		default:
			value = null;
			break;
		}
		return value;
	}
	/**
	 * Takes the thumbnail offset and length from the JpegIFOffset and JpegIFByteCount entries;
	 * both must hold a single Long, as UNSIGNED_LONG or SIGNED_LONG values with one component do,
	 * and are offsets into app1DataArray.
	 */
	private void extractThumbnail(byte[] app1DataArray) throws IOException {
		Optional<IFDEntry> optionalOffset = null;
		Optional<IFDEntry> optionalSize = null;
		// Each pass overwrites both results, so only the last IFD's entries decide; with no IFDs
		// both stay null and no thumbnail is set.
		for(int i = 0; i< ifds.size(); i++) {
			optionalOffset = ifds.get(i).stream().filter(entry -> entry.getTag() == Tag.JpegIFOffset).findFirst();
			optionalSize = ifds.get(i).stream().filter(entry -> entry.getTag() == Tag.JpegIFByteCount).findFirst();
		}
		if(optionalOffset != null && optionalSize != null && optionalOffset.isPresent() && optionalSize.isPresent()
				&& optionalOffset.get().getValue() instanceof Long && optionalSize.get().getValue() instanceof Long) {
			long thumbnailOffset = (long) optionalOffset.get().getValue();
			long thumbnailSize = (long) optionalSize.get().getValue();
			// The bounds check keeps the int casts below within the payload length, so the copy
			// cannot overflow or go out of range.
			if (thumbnailOffset >= 0 && thumbnailSize >= 0 && thumbnailOffset + thumbnailSize <= app1DataArray.length) {
				thumbnail = Arrays.copyOfRange(app1DataArray, (int) thumbnailOffset, (int) thumbnailOffset + (int) thumbnailSize);
			}
		}
	}

	/**
	 * Same byte-order rule as toInt. One byte gives 0..255, and two bytes with the top bit set
	 * come out negative, matching the wrapped ids in Tag.
	 */
	private short toShort(byte[] array) {
		short integer = 0;
		for (int i = 0; i < array.length; i++) {
			byte b = array[littleEndian ? array.length - 1 - i : i];
			integer <<= Byte.SIZE;
			integer |= b & UNSIGN;
		}
		return integer;
	}

	/**
	 * Reads bytes most-significant first, or last once the TIFF header has declared little-endian
	 * order. A 4-byte value with its top bit set comes out negative, e.g. FF 00 00 00 big-endian
	 * gives -16777216, which is why callers check offsets and counts for < 0.
	 */
	private int toInt(byte[] array) {
		int integer = 0;
		for (int i = 0; i < array.length; i++) {
			byte b = array[littleEndian ? array.length - 1 - i : i];
			integer <<= Byte.SIZE;
			integer |= b & UNSIGN;
		}
		return integer;
	}

	/**
	 * Up to eight bytes in the current byte order. A four-byte input always comes out in
	 * 0..2^32-1, which is why UNSIGNED_LONG values and rational parts use it.
	 */
	private long toLong(byte[] array) {
		long integer = 0;
		for (int i = 0; i < array.length; i++) {
			byte b = array[littleEndian ? array.length - 1 - i : i];
			integer <<= Byte.SIZE;
			integer |= b & UNSIGN;
		}
		return integer;
	}

	@Override
	public final String toString() {
		String s = "ExifReader [file=" + file + "]";
		// ifds is always set once the constructor returns, so this needs no null check; each IFD
		// is listed with its index and one line per entry.
		for(int i = 0; i< ifds.size(); i++) {
			s+= "\nIFD" + i + ":";
			for(IFDEntry entry : ifds.get(i)) {
				s += "\n\t" + entry;
			}
		}
		return s;
	}
}
