package cytevel.javacore.models;

/**
 * Model type of search-result rows; a row wraps the item it was found for.
 */
public abstract class Search extends IModel {

	private static final long serialVersionUID = 1L;
}
