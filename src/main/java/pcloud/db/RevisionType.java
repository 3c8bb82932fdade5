package pcloud.db;

/**
 * The revision counters of the media library: the whole library and each media type.
 */
public enum RevisionType {
	MDB, PHOTO, VIDEO, MUSIC, DOC
}
