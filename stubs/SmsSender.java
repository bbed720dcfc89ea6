/*
 * Stand-in for the SMS billing SDK's SmsSender, which cannot be had here.
 * Billing is not rebuilt: no message leaves the phone, and send answers
 * unpaid (false). Only a test's own call to setPaid can make it answer paid.
 */
import javax.microedition.midlet.MIDlet;

public class SmsSender {

	private static boolean paid = false;

	public SmsSender(MIDlet midlet, String image) {
	}

	/** the number of messages the game's fee takes */
	public int getMessageCount(int fee) {
		return 2;
	}

	/** whether message number n of the fee was sent and paid */
	public boolean send(int fee, int n, boolean confirm) {
		return paid;
	}

	static void setPaid(boolean value) {
		paid = value;
	}
}
