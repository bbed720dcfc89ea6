/*
 * Persists the sound option and one saved game in a single named record store of six records. The
 * constructor creates the store if it is missing, with every record set to -1; the methods open it
 * by name and read or write records by id. Record 1 holds the sound flag and record 2 the
 * saved-game marker. Record 3 holds the stage id as a four-byte int, and records 4 to 6 hold the
 * two flag arrays and counts of GameScreen.game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {

	public RecordStore store;

	public SaveData() {
		initStore();
	}

	private void initStore() {
		try {
			// Opening with create set to false throws RecordStoreNotFoundException when the store
			// does not exist yet; that path creates the store and adds six records, which get ids
			// 1 to 6.
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
			try {
				store = RecordStore.openRecordStore("rwyljnsamsara", true);
				byte[] temp=new byte[1];
				temp[0]=-1;
				for (int i = 1; i <= 6; i++){
					store.addRecord(temp, 0, 1);
				}
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		} catch (RecordStoreException ex) {
		}
	}

	/*-------------------------------------------------------------------------
	 * getOption
	-------------------------------------------------------------------------*/
	public final boolean getOption() {
		byte[] data=null;
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			// A fresh store holds -1 here, so sound defaults to on, while any failure leaves data
			// null and reports sound off.
			data = store.getRecord(1);
			//如录记不存在经由异常离开.
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (data != null && data[0]==-1) {
			return true;
		} else {
			return false;
		}
	}

	/*-------------------------------------------------------------------------
	 * setOption
	-------------------------------------------------------------------------*/
	public final void setOption(boolean soundOn) {
		// store is null only when no openRecordStore call has succeeded, and then the option is
		// not written.
		if(store==null) return;
		byte[] temp=new byte[1];
		if (soundOn) {
			temp[0] = -1;
		} else {
			temp[0] = 0;
		}
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			store.setRecord(1, temp, 0, temp.length);
			store.closeRecordStore();
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/*-------------------------------------------------------------------------
	 * saveGame
	-------------------------------------------------------------------------*/
	public final void saveGame() {
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			//游戏进度保存为字节数组
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeInt stores stageId as four big-endian bytes, which loadGame reads back with
			// readInt.
			dos.writeInt(GameScreen.game.stageId);
			byte[] temp = baos.toByteArray();
			store.setRecord(3, temp, 0, temp.length);
			store.setRecord(4, GameScreen.game.flags[0], 0, GameScreen.game.flags[0].length);
			store.setRecord(5, GameScreen.game.flags[1], 0, GameScreen.game.flags[1].length);
			store.setRecord(6, GameScreen.game.counts, 0, GameScreen.game.counts.length);
			temp = new byte[1];
			// The zero-byte marker in record 2 is written last, so an exception in any earlier
			// write leaves the previous marker unchanged.
			store.setRecord(2, temp, 0, 1);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean hasSavedGame() {
		boolean result = false;
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			byte[] data = store.getRecord(2);
			// Only a zero byte, as written by saveGame, counts as a saved game; the initial -1 or
			// any failure gives false.
			if (data != null && data[0] == 0) {
				result = true;
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/*-------------------------------------------------------------------------
	 * loadGame
	-------------------------------------------------------------------------*/
	public final void loadGame() {
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);

			ByteArrayInputStream bais = new ByteArrayInputStream(
				store.getRecord(3));
			DataInputStream dis = new DataInputStream(bais);
			// Fields are replaced one by one, so a failure part way through leaves the values
			// already read in place.
			GameScreen.game.stageId = dis.readInt();
			GameScreen.game.flags[0] = store.getRecord(4);
			GameScreen.game.flags[1] = store.getRecord(5);
			GameScreen.game.counts = store.getRecord(6);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
