package net.robotmedia.billing;

/**
 * Stand-in for the in-app billing library: it takes the settings it is given and does nothing
 * with them; nothing can be bought through it.
 */
public class BillingController {

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	public static void setDebug(boolean value) {
	}

	public static void setConfiguration(IConfiguration value) {
	}
}
