/*
 * Stand-in for the rig's camera and its video, run as a single source file:
 *   java Camera.java -o FILE [-w W] [-h H] [-th W:H:Q] [-cfx U:V] [-br B] [-q Q] ...
 *       takes a "snapshot" (snapshot.command): a JPEG of W x H (default 640 x 480) whose EXIF
 *       thumbnail is W:H at quality Q, grey with -cfx 128:128, its brightness following -br (50
 *       is neutral); other options are ignored.
 *   java Camera.java --stream HOST PORT [options]   sends frames as above to HOST:PORT for a few
 *       seconds (stream.slaveCommand).
 *   java Camera.java --view IP PORT                   receives one stream on PORT and writes it to
 *       stream-IP.mjpeg in the working folder (stream.masterCommand).
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Camera {

	private static final int FRAMES = 25;
	private static final int FRAME_PERIOD = 200;
	private static final int WAIT = 30000;

	public static void main(final String[] args) throws Exception {
		if (args[0].equals("--view")) {
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[2]))) {
				server.setSoTimeout(WAIT);
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
						OutputStream out = new FileOutputStream("stream-" + args[1] + ".mjpeg")) {
					in.transferTo(out);
				}
			}
		} else if (args[0].equals("--stream")) {
			final Map<String, String> options = parse(args, 3);
			try (Socket socket = connect(args[1], Integer.parseInt(args[2])); OutputStream out = socket.getOutputStream()) {
				for (int i = 0; i < FRAMES; i++) {
					out.write(snapshot(options, i));
					Thread.sleep(FRAME_PERIOD);
				}
			}
		} else {
			final Map<String, String> options = parse(args, 0);
			try (OutputStream out = new FileOutputStream(options.get("-o"))) {
				out.write(snapshot(options, 0));
			}
		}
	}

	private static Socket connect(final String host, final int port) throws IOException, InterruptedException {
		for (long end = System.currentTimeMillis() + WAIT;; Thread.sleep(FRAME_PERIOD)) {
			try {
				return new Socket(host, port);
			} catch (final IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	/** The value of each option; an option followed by another option has an empty value. */
	private static Map<String, String> parse(final String[] args, final int from) {
		final Map<String, String> options = new HashMap<>();
		for (int i = from; i < args.length; i++) {
			if (args[i].startsWith("-") && !isNumber(args[i])) {
				final boolean hasValue = i + 1 < args.length && (!args[i + 1].startsWith("-") || isNumber(args[i + 1]));
				options.put(args[i], hasValue ? args[++i] : "");
			}
		}
		return options;
	}

	private static boolean isNumber(final String text) {
		return text.matches("-?[0-9.]+");
	}

	/** A JPEG with an EXIF thumbnail, as the camera writes it. */
	private static byte[] snapshot(final Map<String, String> options, final int frame) throws IOException {
		final int width = Integer.parseInt(options.getOrDefault("-w", "640"));
		final int height = Integer.parseInt(options.getOrDefault("-h", "480"));
		final double brightness = Integer.parseInt(options.getOrDefault("-br", "50")) / 50.0;
		final boolean grey = "128:128".equals(options.get("-cfx"));
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int r = (int) Math.min(255, brightness * (((x + frame * 8) % width) * 255 / width));
				int g = (int) Math.min(255, brightness * (y * 255 / height));
				int b = (int) Math.min(255, brightness * 128);
				if (grey) {
					r = g = b = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
				}
				image.setRGB(x, y, new Color(r, g, b).getRGB());
			}
		}
		final byte[] main = jpeg(image, Integer.parseInt(options.getOrDefault("-q", "85")));
		if (!options.containsKey("-th") || options.get("-th").equals("none")) {
			return main;
		}
		final String[] th = options.get("-th").split(":");
		final BufferedImage small = new BufferedImage(Integer.parseInt(th[0]), Integer.parseInt(th[1]), BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = small.createGraphics();
		graphics.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
		graphics.dispose();
		final byte[] thumbnail = jpeg(small, Integer.parseInt(th[2]));

		// APP1: "Exif\0\0", a big-endian TIFF header, an empty IFD0, then IFD1 pointing at the
		// thumbnail that follows it.
		final int ifd1 = 8 + 2 + 4;
		final int thumbnailOffset = ifd1 + 2 + 2 * 12 + 4;
		final ByteBuffer tiff = ByteBuffer.allocate(thumbnailOffset + thumbnail.length);
		tiff.put(new byte[] {'M', 'M', 0, 0x2A}).putInt(8);
		tiff.putShort((short) 0).putInt(ifd1);
		tiff.putShort((short) 2);
		tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(thumbnailOffset);
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length);
		tiff.putInt(0).put(thumbnail);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(main, 0, 2);
		out.write(new byte[] {(byte) 0xFF, (byte) 0xE1});
		final int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] {(byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0});
		out.write(tiff.array());
		out.write(main, 2, main.length - 2);
		return out.toByteArray();
	}

	private static byte[] jpeg(final BufferedImage image, final int quality) throws IOException {
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(imageOut);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		writer.dispose();
		return out.toByteArray();
	}
}
