package pelteno;

/**
 * Progress of one OData read: the rows written so far, over all pages.
 */
public class LoadResult {
	public long rowsLoaded;
}
