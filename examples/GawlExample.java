import java.util.Map;

import id.web.pos.integra.gawl.Gawl;

/**
 * Gawl example: serial, passkey, activation key and challenge
 * run: java -cp target/classes examples/GawlExample.java SE 63
 */
public class GawlExample {
	
	public static void main(String[] args) throws Exception {
		Gawl gawl = new Gawl();
		
		// vendor makes a serial
		String serial = gawl.generate(Gawl.SoftwareType.valueOf(args[0]), Integer.parseInt(args[1]));
		System.out.println("serial:         " + serial);
		
		// customer checks it and makes this machine's passkey
		System.out.println("valid:          " + gawl.validate(serial));
		Map<String, Byte> info = gawl.extract(serial);
		System.out.println("type, module:   " + info.get(Gawl.TYPE) + ", " + info.get(Gawl.MODULE));
		String passKey = gawl.pass(serial);
		System.out.println("passkey:        " + passKey);
		
		// vendor activates the passkey
		String activationKey = gawl.activate(passKey);
		System.out.println("activation key: " + activationKey);
		
		// customer challenges both
		System.out.println("challenge:      " + gawl.challenge(passKey, activationKey));
	}
}
