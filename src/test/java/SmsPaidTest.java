/*
 * Paid, the gate at stage 104 sends its messages and opens the stage, and record 1 of the sms5
 * store keeps the count 2 and a true flag; a second journey then passes stage 103 without the
 * gate.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SmsPaidTest extends Phone {

	@Test
	public void paidTheGateOpensStage104OnceAndTheCountIsKept() throws Exception {
		newJourney();
		playTo(103);
		answer(1);
		press('0');
		assertEquals(41, game.state);
		assertEquals(104, game.stageId);
		SmsSender.setPaid(true);
		sendSms();
		assertEquals(3, game.state);
		assertEquals(104, game.stageId);
		assertTrue(game.textToType.startsWith("屋里摆着一张桌子"));
		RecordStore sms5 = RecordStore.openRecordStore("sms5", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(sms5.getRecord(1)));
		assertEquals(2, record.readInt());
		assertTrue(record.readBoolean());

		newJourney();
		playTo(103);
		answer(1);
		press('0');
		assertNotEquals(41, game.state);
		loaded();
		assertEquals(104, game.stageId);
	}
}
