package dranoria.viewer;

/**
 * One row of the live view's recorder list: the text it shows.
 */
public class live_list_item
{
	String str_dest;

	public live_list_item(String str)
	{
		// Holds the row's text exactly as given.
		str_dest = str;
	}
}
