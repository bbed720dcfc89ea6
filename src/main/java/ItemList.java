/*
 * Pairs a Vector of items with an int size that starts at zero.
 */
import java.util.Vector;

public final class ItemList {

	public Vector items;

	public int size;

	public ItemList() {
		this.items = new Vector();
	}

}
