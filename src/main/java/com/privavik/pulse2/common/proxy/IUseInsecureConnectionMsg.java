package com.privavik.pulse2.common.proxy;

/**
 * Asks the user whether an insecure connection may be used when the secure one failed.
 */
public interface IUseInsecureConnectionMsg {

	/**
	 * @return 0 when the insecure connection may be used, -1 when not
	 */
	int show();
}
