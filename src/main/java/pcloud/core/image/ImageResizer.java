package pcloud.core.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.common.ClipType;
import link.util.system.MimeTypes;
import pcloud.data.ExifUtil;
import query.ClipQuery;

/**
 * Scales images to fit a size and rotates them, with the JDK's image classes.
 */
public class ImageResizer {

	private static Logger logger = LoggerFactory.getLogger(ImageResizer.class);

	/**
	 * Scales the image to fit maxWidth x maxHeight (Integer.MAX_VALUE: no limit), rotates it
	 * counterclockwise by rotationInDegree (the callers turn an image upright by the negative of its
	 * clockwise orientation) and writes it to out. False when the image could not be processed; the stream is
	 * then back at its start if it supports a mark, so that callers can send it as it is.
	 */
	public static boolean resizeStream(InputStream in, OutputStream out, int maxWidth, int maxHeight, ClipType type,
			double rotationInDegree) {
		boolean done = false;
		in.mark(Integer.MAX_VALUE);
		try {
			ImageInputStream input = ImageIO.createImageInputStream(in);
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			if (!readers.hasNext()) {
				return false;
			}
			ImageReader reader = readers.next();
			reader.setInput(input);
			BufferedImage image = reader.read(0);
			String format = type == ClipType.DEFAULT ? reader.getFormatName().toLowerCase() : type.name().toLowerCase();
			reader.dispose();
			// the turn comes first, so that the size to fit is that of the image as it is shown
			double radians = Math.toRadians(-rotationInDegree);
			double sin = Math.abs(Math.sin(radians));
			double cos = Math.abs(Math.cos(radians));
			double turnedWidth = image.getWidth() * cos + image.getHeight() * sin;
			double turnedHeight = image.getWidth() * sin + image.getHeight() * cos;
			double scale = Math.min(1, Math.min(maxWidth / turnedWidth, maxHeight / turnedHeight));
			int width = Math.max(1, (int) Math.round(turnedWidth * scale));
			int height = Math.max(1, (int) Math.round(turnedHeight * scale));
			boolean alpha = image.getColorModel().hasAlpha() && (format.equals("png") || format.equals("gif"));
			BufferedImage result = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB
					: BufferedImage.TYPE_INT_RGB);
			Graphics2D g = result.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			AffineTransform transform = new AffineTransform();
			transform.translate(width / 2.0, height / 2.0);
			transform.rotate(radians);
			transform.scale(scale, scale);
			transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
			g.drawImage(image, transform, null);
			g.dispose();
			return done = ImageIO.write(result, format, out);
		} catch (IOException | RuntimeException e) {
			logger.error("cannot resize the image: " + e);
			return false;
		} finally {
			try {
				if (!done && in.markSupported()) {
					in.reset();
				}
			} catch (IOException e) {
				logger.error("cannot rewind the image: " + e);
			}
		}
	}

	/**
	 * Writes the image file, of the type that fileName tells, to out fit in resize ("WxH"; none: any size) and,
	 * with rotation ON, turned upright by orientation (0: the image's EXIF orientation). False when neither is
	 * asked or the file is no image.
	 */
	public static boolean transform(File image, String fileName, String resize, String rotation, double orientation,
			OutputStream out) throws IOException {
		String[] size = resize == null ? new String[0] : resize.split("x");
		if (size.length != 2 && !"ON".equals(rotation) || !MimeTypes.mimeTypeOf(fileName).startsWith("image/")) {
			return false;
		}
		double turn = "ON".equals(rotation) ? -(orientation != 0 ? orientation : ExifUtil.readOrientation(image)) : 0;
		try (InputStream in = new FileInputStream(image)) {
			return resizeStream(in, out, size.length == 2 ? NumberUtils.toInt(size[0], Integer.MAX_VALUE) : Integer.MAX_VALUE,
					size.length == 2 ? NumberUtils.toInt(size[1], Integer.MAX_VALUE) : Integer.MAX_VALUE,
					ClipQuery.clipTypeOf(fileName), turn);
		}
	}

	/**
	 * As resizeStream, from a file to the file dir/outName, which is answered (null on failure). With no size
	 * and no turn asked, the file is copied as it is, with its metadata and frames.
	 */
	public static File resizeFile(File src, int maxWidth, int maxHeight, ClipType type, String dir, String outName,
			double rotationInDegree) {
		File target = new File(dir, outName);
		if (maxWidth == Integer.MAX_VALUE && maxHeight == Integer.MAX_VALUE && rotationInDegree == 0) {
			try {
				FileUtils.copyFile(src, target);
				return target;
			} catch (IOException e) {
				logger.error("cannot copy " + src + ": " + e);
			}
		}
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
			if (resizeStream(in, out, maxWidth, maxHeight, type, rotationInDegree)) {
				return target;
			}
		} catch (IOException e) {
			logger.error("cannot resize " + src + ": " + e);
		}
		target.delete();
		return null;
	}
}
