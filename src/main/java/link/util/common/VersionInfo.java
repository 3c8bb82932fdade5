package link.util.common;

/**
 * A version of this program as the version server names it, with the text that comes with it.
 */
public class VersionInfo {

	private final String version;
	private final String detail;

	private VersionInfo(String version, String detail) {
		this.version = version;
		this.detail = detail;
	}

	public static VersionInfo create(String version, String detail) {
		return new VersionInfo(version, detail);
	}

	@Override
	public String toString() {
		return version;
	}
}
