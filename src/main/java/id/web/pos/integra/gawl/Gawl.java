/*
 * Issues and checks five-byte product serials that hide a software type and a module value behind
 * two random seeds, then derives a machine-bound pass key and an activation key from them. A
 * serial from generate is read back by validate or extract. pass mixes the seeds with three host
 * values (first hardware address, OS architecture, hostname) into a four-byte pass key. activate
 * turns a pass key into a three-byte activation key, and challenge checks the pair against the
 * current machine. Serials and keys use separate sixteen-letter alphabets, and all byte arithmetic
 * wraps modulo 256.
 */
package id.web.pos.integra.gawl;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Gawl License Management
 */
public class Gawl {
	
	// constants
	public static final String SEED1 = "seed1";
	public static final String SEED2 = "seed2";
	public static final String TYPE = "type";
	public static final String MODULE = "module";
	public static final int MODULE_ALL = 63;
	
	// software type
	public static enum SoftwareType {
		PE(1),
		SE(2),
		EE(3);
		
		private byte type;
		
		private SoftwareType(int type) {
			this.type = (byte) type;
		}
		
		public byte getType() {
			return type;
		}
	}
	
	// generate serial
	public String generate(SoftwareType type, int module) {
		return generate(type.getType(), module);
	}
	
	// generate serial
	public String generate(int type, int module) {
		Random random = new Random();
		byte[] seeds = new byte[2];
		for (int i = 0; i < seeds.length; ++i) {
			// nextInt(127) yields 0 to 126, so each seed fits a byte without going negative.
			seeds[i] = (byte) random.nextInt(127);
		}
		// With seeds 10 and 3 the key is {13, 7}. For type 1 and module 63 that gives encodedType
		// 14 and encodedModule 70.
		byte[] key = new byte[] {
			(byte) (seeds[0] + seeds[1]),
			(byte) (seeds[0] - seeds[1])
		};
		byte encodedType = (byte) (type + key[0]);
		byte encodedModule = (byte) (module + key[1]);
		// The layout is seed, type, checksum, module, seed. With the example above, the checksum
		// is 10+3+14+70 = 97, and validate and extract recompute the same wrapped sum.
		byte checksum = (byte) (seeds[0] + seeds[1] + encodedType + encodedModule);
		return new Binary().toHex(new byte[] {
			seeds[0],
			encodedType,
			checksum,
			encodedModule,
			seeds[1]
		});
	}
	
	// validate serial 
	public boolean validate(String serial) {
		boolean result = true;
		try {
			byte[] codes = new Binary().toByteArray(serial);
			// Only length and checksum are checked. An unknown character or an odd-length string
			// throws inside the decoder, and the catch turns that into false.
			if (codes.length != 5) result = false; else {
				byte[] seeds = new byte[] {codes[0], codes[4]};
				byte encodedType = codes[1];
				byte encodedModule = codes[3];
				byte checksum = (byte) (seeds[0] + seeds[1] + encodedType + encodedModule);
				if (checksum != codes[2]) {
					result = false;
				}
			}
		} catch (Throwable ex) {
			result = false;
		}
		return result;
	}

	// extracting serial
	public Map<String, Byte> extract(String serial) throws UnknownCharacterException {
		Map<String, Byte> result = new HashMap<String, Byte>();

		byte[] codes = new Binary().toByteArray(serial);
		// Unlike validate, a bad length or checksum raises IllegalArgumentException, and an
		// unknown character propagates as UnknownCharacterException.
		if (codes.length != 5) throw new IllegalArgumentException();
		byte[] seeds = new byte[] {codes[0], codes[4]};
		byte encodedType = codes[1];
		byte encodedModule = codes[3];
		byte checksum = (byte) (seeds[0] + seeds[1] + encodedType + encodedModule);
		if (checksum != codes[2]) throw new IllegalArgumentException();
		
		byte[] key = new byte[] {
			(byte) (seeds[0] + seeds[1]),
			(byte) (seeds[0] - seeds[1])
		};
		// Subtracting the keys undoes generate: 14-13 gives type 1 and 70-7 gives module 63.
		byte type = (byte) (encodedType - key[0]);
		byte module = (byte) (encodedModule - key[1]);
		result.put(SEED1, seeds[0]);
		result.put(SEED2, seeds[1]);
		result.put(TYPE, type);
		result.put(MODULE, module);
		
		return result;
	}
	
	// generate pass from serial
	public String pass(String serial) throws UnknownCharacterException {
		Map<String, Byte> info = extract(serial);
		return pass(info.get(SEED1).byteValue(), info.get(SEED2).byteValue());
	}
	
	// get passkey
	public String pass(byte seed1, byte seed2) {
		// With seeds 10 and 3 the key is 7. The fourth byte carries the unshifted hostname lock,
		// so activate can recover the key.
		byte key = (byte) (seed1 - seed2);
		byte[] code = new byte[] {
			(byte) (lock1() + key),
			(byte) (lock2() + key),
			(byte) (lock3() + key),
			lock3()
		};
		return new PassKey().toHex(code);
	}
	
	// activate passkey
	public String activate(String passKey) throws UnknownCharacterException {
		PassKey codec = new PassKey();
		byte[] codes = codec.toByteArray(passKey);
		// For a key made by pass, this is lock3 - (lock3 + key) = -key. Each lock+key byte
		// therefore becomes lock-key, for example lock+7 becomes lock-7.
		byte unlockKey = (byte) (codes[3] - codes[2]);
		byte[] unlockCode = new byte[3];
		for (int i = 0; i < unlockCode.length; ++i) {
			unlockCode[i] = (byte) (codes[i] + 2 * unlockKey);
		}
		return codec.toHex(unlockCode);
	}
	
	// challenge passkey and unlockkey
	public boolean challenge(String passKey, String activationKey) throws UnknownCharacterException {
		int match = 0;
		PassKey codec = new PassKey();
		byte[] first = codec.toByteArray(passKey);
		byte[] second = codec.toByteArray(activationKey);
		byte[] locks = new byte[] {lock1(), lock2(), lock3()};
		// This loops over the first three pass-key bytes, so the activation key needs at least
		// three bytes. (lock+key)+(lock-key) equals twice the lock, which is compared with this
		// machine's locks doubled. Accepting two of three matches lets one host value change.
		for (int i = 0; i < first.length - 1; ++i) {
			byte dLock = (byte) (2 * locks[i]);
			byte eq = (byte) (first[i] + second[i]);
			if (dLock == eq) match++;
		}
		return (match >= 2);
	}
	
	// lock mac address
	private byte lock1() {
		byte lock;
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			byte[] mac = null;
			// This takes the first interface reporting a hardware address. If none does, or the
			// address has fewer than two bytes, the exception sets the lock to 0.
			while (ifaces.hasMoreElements() && mac == null) {
				NetworkInterface net = ifaces.nextElement();
				byte[] hw = net.getHardwareAddress();
				if (hw != null) {
					mac = hw;
				}
			}
			lock = (byte) (mac[0] + mac[1]);
		} catch (Throwable ex) {
			lock = 0;
		}
		return lock;
	}
	
	// get architecture code
	private byte lock2() {
		// Only the low byte of the property's hashCode is kept.
		return (byte) System.getProperty("os.arch").hashCode();
	}
	
	// lock hostname
	private byte lock3() {
		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			// If hostname lookup fails, the hash of a fixed name is used instead, so the lock is
			// still deterministic.
			hostname = "NONAME";
		}
		return (byte) hostname.hashCode();
	}
	
	/**
	 * hex <--> byte codec
	 */
	private static class Hex {
		
		// range
		char[] charset = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		
		public Hex(char[] hexChar) {
			this.charset = hexChar;
		}
		
		// get char array index
		private int charValue(char z) throws UnknownCharacterException {
			int value = -1;
			for (int i = 0; i < charset.length; ++i) {
				if (charset[i] == z) {
					value = i;
					break;
				}
			}
			if (value == -1) {
				throw new UnknownCharacterException(z);
			}
			return value;
		}
		
		// convert byte array to string
		public String toHex(byte[] b) {
			// Each byte becomes two characters, high nibble first, looked up in this instance's
			// alphabet.
			StringBuffer sb = new StringBuffer(b.length << 1);
			for (int i = 0; i < b.length; ++i) {
				sb.append(charset[(b[i] & 0xF0) >>> 4]);
				sb.append(charset[b[i] & 0x0F]);
			}
			return sb.toString();
		}

		// convert the encoded hex to byte array
		public byte[] toByteArray(String hex) throws UnknownCharacterException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			char[] asChars = hex.toCharArray();
			for (int i = 0; i < asChars.length; i += 2) {
				// Characters are read in pairs, so an odd-length string fails on its last
				// character. Each pair gives a value from 0 to 255, stored as one byte.
				buffer.write((charValue(asChars[i]) * 16) + charValue(asChars[i + 1]));
			}
			return buffer.toByteArray();
		}
		
		// convert integer to bytes array
		public byte[] toByteArray(int value) {
			List<Byte> tmp = new ArrayList<Byte>();
			// This produces minimal big-endian bytes, so 300 gives {1, 44}. Zero or a negative
			// value gives an empty array.
			while (value > 0) {
				tmp.add((byte) (value % 256));
				value = value / 256;
			}
			byte[] converted = new byte[tmp.size()];
			Collections.reverse(tmp);
			for (int i = 0; i < tmp.size(); ++i) {
				converted[i] = tmp.get(i).byteValue();
			}
			return converted;
		}
		
		// convert bytes array to integer
		public int toInteger(byte[] bytez) {
			// The bytes are read as an unsigned big-endian number, and an empty array gives 0.
			return new BigInteger(1, bytez).intValue();
		}
	}
	
	/**
	 * base codec
	 */
	private static class Binary extends Hex {
		
		public Binary() {
			// This alphabet encodes serials.
			super(new char[] {
				'a', 'm', 'd', 'z', 'i', 'h', 's', 'k',
				'u', 'c', 'x', 'p', 'o', 'y', 'j', 't'
			});
		}
	}
	
	/**
	 * passkey codec
	 */
	private static class PassKey extends Hex {
		
		public PassKey() {
			// This alphabet encodes pass keys and activation keys.
			super(new char[] {
				'1', 'l', 'a', '0', 'y', '2', '9', 'd',
				'u', '8', '3', 'r', '7', 'i', 'n', '4'
			});
		}	
	}
		
	/**
	 * character not in allowable range
	 */
	public static class UnknownCharacterException extends Exception {
		
		private static final long serialVersionUID = -9205619928850976020L;

		public UnknownCharacterException(String message) {
			super(message);
		}
		
		public UnknownCharacterException(char c) {
			this("unknown character " + c);
		}
	}
}
