package net.robotmedia.billing;

/**
 * Stand-in for the in-app billing library: it keeps the configuration it is given; nothing can
 * be bought through it.
 */
public class BillingController {

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static boolean debug;
	private static IConfiguration configuration;

	public static void setDebug(boolean value) {
		debug = value;
	}

	public static void setConfiguration(IConfiguration value) {
		configuration = value;
	}
}
