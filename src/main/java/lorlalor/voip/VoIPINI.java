/*
 * Typed static accessors over INI's key/value settings for the VoIP test server, its upload port
 * and the SIP server. Each getter passes getValue a default for its key, for example 20000 for the
 * VoIP port and 5060 for SIP. The setters store values under the same keys that the getters read.
 */
package lorlalor.voip;

import myspeedserver.server.INI;

public class VoIPINI extends INI
{
	static public boolean isVoIPServerEnabled()
	{
		return(getValue("VoipServerEnabled", true));
	}

	static public void setVoIPServerEnabled(boolean bEnabled)
	{
		setValue("VoipServerEnabled", bEnabled);
	}

	static public boolean isSIPServerEnabled()
	{
		return(getValue("SipServerEnabled", true));
	}

	static public void setSIPServerEnabled(boolean bEnabled)
	{
		setValue("SipServerEnabled", bEnabled);
	}

	static public boolean isVoIPServerDoUpload()
	{
		return(getValue("VoipServerDoUpload", true));
	}

	static public void setVoIPServerDoUpload(boolean bEnabled)
	{
		setValue("VoipServerDoUpload", bEnabled);
	}

	static public int getVoIPServerPort()
	{
		return(getValue("VoipServerPort", 20000));
	}

	static public void setVoIPServerPort(int nValue)
	{
		// Ports are clamped to 1..65535, so 70000 is stored as 65535 and 0 as 1.
		setValue("VoipServerPort", Math.min(65535, Math.max(1, nValue)));
	}

	static public int getSIPServerPort()
	{
		return(getValue("SipServerPort", 5060));
	}

	static public void setSIPServerPort(int nValue)
	{
		setValue("SipServerPort", Math.min(65535, Math.max(1, nValue)));
	}

	static public int getVoIPUploadServerPort()
	{
		return(getValue("VoipUploadServerPort", 20001));
	}

	static public void setVoIPUploadServerPort(int nValue)
	{
		setValue("VoipUploadServerPort", Math.min(65535, Math.max(1, nValue)));
	}

	static public int getVoIPMaxPPS()
	{
		return(getValue("VoipMaxPPS", 10000));
	}

	static public void setVoIPMaxPPS(int nValue)
	{
		// Only an upper cap of 100000 applies here, so zero or negative rates are stored
		// unchanged.
		setValue("VoipMaxPPS", Math.min(100000, nValue));
	}

	/**
	 * The jitter, loss, discards and order thresholds are read-only here, and each warn and
	 * critical pair has its own key.
	 */
	static public int getVoIPUpstreamJitterWarn()
	{
		return(getValue("VoipUpstreamJitterWarn", 20));
	}

	static public int getVoIPUpstreamJitterCritical()
	{
		return(getValue("VoipUpstreamJitterCritical", 50));
	}

	static public int getVoIPDownstreamJitterWarn()
	{
		return(getValue("VoipDownstreamJitterWarn", 20));
	}

	static public int getVoIPDownstreamJitterCritical()
	{
		return(getValue("VoipDownstreamJitterCritical", 50));
	}

	static public int getVoIPUpstreamLossWarn()
	{
		return(getValue("VoipUpstreamLossWarn", 5));
	}

	static public int getVoIPUpstreamLossCritical()
	{
		return(getValue("VoipUpstreamLossCritical", 15));
	}

	static public int getVoIPDownstreamLossWarn()
	{
		return(getValue("VoipDownstreamLossWarn", 5));
	}

	static public int getVoIPDownstreamLossCritical()
	{
		return(getValue("VoipDownstreamLossCritical", 15));
	}

	static public int getVoIPUpstreamDiscardsWarn()
	{
		return(getValue("VoipUpstreamDiscardsWarn", 5));
	}

	static public int getVoIPUpstreamDiscardsCritical()
	{
		return(getValue("VoipUpstreamDiscardsCritical", 15));
	}

	/**
	 * For order, the warn default of 80 is higher than the critical default of 60, the reverse of
	 * the jitter, loss and discards pairs.
	 */
	static public int getVoIPUpstreamOrderWarn()
	{
		return(getValue("VoipUpstreamOrderWarn", 80));
	}

	static public int getVoIPUpstreamOrderCritical()
	{
		return(getValue("VoipUpstreamOrderCritical", 60));
	}
}
