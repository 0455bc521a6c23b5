package com.jalterix.sirid.tagext;

/**
* Whether sending e-mail is enabled, as last saved with the settings (SetSettings).
* The mail itself is sent or not by the "disablemailsending" setting, which NethraHelper.sendEmail reads.
*/
public class EmailEnabled{
	private static boolean emailEnabled = true;

	public static void enableEmail(boolean enable){ emailEnabled = enable;}
}
