package link.util.common;

/**
 * The image format that an image is written in; DEFAULT keeps the format of the source.
 */
public enum ClipType {
	DEFAULT, JPEG, PNG, GIF, BMP
}
