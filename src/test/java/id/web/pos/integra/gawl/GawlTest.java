/*
 * Tests that take one shared Gawl through its serial lifecycle: making and validating serials,
 * extracting type and module, deriving passkeys from seeds, activating them and challenging the
 * pair. The malformed serial constants are shared by the validate and extract tests, so each bad
 * input is checked against both methods.
 */
package id.web.pos.integra.gawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import id.web.pos.integra.gawl.Gawl.SoftwareType;
import id.web.pos.integra.gawl.Gawl.UnknownCharacterException;

public class GawlTest {
	
	private final Gawl gawl = new Gawl();
	
	// "aaaaaaaaaa" is five zero bytes: a valid serial; here its checksum byte is 1
	private static final String BAD_CHECKSUM = "aaaaamaaaa";
	/**
	 * Eight characters where a serial has ten.
	 */
	private static final String SHORT = "aaaaaaaa";
	/**
	 * The letter b lies outside the sixteen-letter serial alphabet checked below.
	 */
	private static final String UNKNOWN_CHAR = "aaaaaaaaab";
	
	@Test
	public void generateMakesValidSerial() {
		for (String serial : new String[] {gawl.generate(SoftwareType.SE, Gawl.MODULE_ALL), gawl.generate(1, 5)}) {
			// Both overloads, the enum one and the plain int one, must give ten letters from the
			// same sixteen-letter alphabet.
			assertTrue(serial, serial.matches("[amdzihskucxpoyjt]{10}"));
			assertTrue(serial, gawl.validate(serial));
		}
	}
	
	@Test
	public void validateRefusesMalformedSerials() {
		assertTrue(gawl.validate("aaaaaaaaaa"));
		assertFalse(gawl.validate(SHORT));
		assertFalse(gawl.validate(BAD_CHECKSUM));
		assertFalse(gawl.validate(UNKNOWN_CHAR));
	}
	
	@Test
	public void extractGivesBackTypeAndModule() throws Exception {
		Map<String, Byte> info = gawl.extract(gawl.generate(SoftwareType.EE, 5));
		// EE is expected to be stored as type byte 3.
		assertEquals(3, info.get(Gawl.TYPE).byteValue());
		assertEquals(5, info.get(Gawl.MODULE).byteValue());
	}
	
	@Test
	public void extractRejectsMalformedSerials() {
		assertThrows(IllegalArgumentException.class, () -> gawl.extract(SHORT));
		assertThrows(IllegalArgumentException.class, () -> gawl.extract(BAD_CHECKSUM));
		// An unknown letter raises its own exception, while a short serial or a bad checksum gives
		// IllegalArgumentException.
		assertThrows(UnknownCharacterException.class, () -> gawl.extract(UNKNOWN_CHAR));
	}
	
	@Test
	public void passComesFromSerialSeeds() throws Exception {
		String serial = gawl.generate(SoftwareType.PE, Gawl.MODULE_ALL);
		Map<String, Byte> info = gawl.extract(serial);
		String passKey = gawl.pass(serial);
		assertTrue(passKey, passKey.matches("[1la0y29du83r7in4]{8}"));
		// Passing a serial must equal passing the seeds extracted from it.
		assertEquals(gawl.pass(info.get(Gawl.SEED1), info.get(Gawl.SEED2)), passKey);
	}
	
	@Test
	public void activateReversesPassKeyOffset() throws Exception {
		// a passkey adds seed1 - seed2 to each lock, its activation key takes it off
		assertEquals(gawl.pass((byte) 4, (byte) 10).substring(0, 6), gawl.activate(gawl.pass((byte) 10, (byte) 4)));
	}
	
	@Test
	public void challengeAcceptsOwnActivationKeyOnly() throws Exception {
		String passKey = gawl.pass(gawl.generate(SoftwareType.SE, Gawl.MODULE_ALL));
		assertTrue(gawl.challenge(passKey, gawl.activate(passKey)));
		// Seeds 10 and 3 give a different offset from the 10 and 4 passkey, so the challenge must
		// fail.
		String other = gawl.activate(gawl.pass((byte) 10, (byte) 3));
		assertFalse(gawl.challenge(gawl.pass((byte) 10, (byte) 4), other));
	}
}
