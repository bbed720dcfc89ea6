/**
 * Plain holder for a message's title, body text and int kind.
 */
public final class Message {

	public String title;

	public String body;

	public int kind;
}
