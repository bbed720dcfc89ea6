/*
 * Test code only: a sound card for Java Sound that drops what is written to it, so that the
 * emulator's MIDI players open as on a machine with sound. Its mixer hands out SourceDataLines,
 * and a write takes about as long as its samples would last. It is registered in
 * src/test/resources/META-INF/services and never goes into the MIDlet jar.
 */
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentSoundCard extends MixerProvider {

	/**
	 * An anonymous subclass, as Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info CARD = new Mixer.Info("Silent sound card", "samsara tests",
			"drops what is written to it", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { CARD };
	}

	public Mixer getMixer(Mixer.Info info) {
		// Each call gives a new mixer, whatever info is asked for.
		return (Mixer) part(Mixer.class);
	}

	/** the mixer or one of its lines; a method not named here does nothing */
	static Object part(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			AudioFormat format;
			int bufferSize;
			boolean open, active;

			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				switch (method.getName()) {
				case "getMixerInfo":
					return CARD;
				case "isLineSupported":
					// Only SourceDataLines are offered, and getLine hands one out.
					return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
				case "getMaxLines":
					// NOT_SPECIFIED: no limit on the number of lines.
					return AudioSystem.NOT_SPECIFIED;
				case "getLine":
					return part(SourceDataLine.class);
				case "open":
					open = true;
					// Without a size the buffer is 4096 frames: 16384 bytes for 4-byte frames.
					if (args != null) {
						format = (AudioFormat) args[0];
						bufferSize = args.length > 1 ? (Integer) args[1] : format.getFrameSize() * 4096;
					}
					return null;
				case "isOpen":
					return open;
				case "close":
					open = active = false;
					return null;
				case "start":
					active = true;
					return null;
				case "isActive":
				case "isRunning":
					return active;
				case "getFormat":
					return format;
				case "getBufferSize":
					return bufferSize;
				case "write":
					int bytes = (Integer) args[2];
					// Sleeps as long as the samples would play: 17640 bytes of 4-byte frames at
					// 44100 Hz take 100 ms.
					Thread.sleep(bytes * 1000L / (long) (format.getFrameSize() * format.getFrameRate()));
					return bytes;
				case "equals":
					// Identity equality and hash, so each proxy equals only itself.
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				}
				Class<?> result = method.getReturnType();
				// Other methods return the zero of a primitive return type, false for boolean, and
				// null otherwise.
				return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
			}
		});
	}
}
