/*
 * Plugs a VoIP quality test into the host server: it declares the result columns, per-test
 * settings and applet text the host reads, and serves stored per-packet results as a GIF graph or
 * a tab-separated table. setServerConfig copies the admin settings into the static VoIPINI store,
 * which startServer, getServerConfig and getMSSOptions read back later. startup must run before
 * startServer, since the start, stop and reconfigure methods act only on servers that startup
 * created. shutdown stops the servers and then drops them, so later calls skip them or return
 * null.
 */
package lorlalor.voip;

import java.util.Hashtable;
import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;

/**
 * The host reaches this class only through the IPlugin overrides below; it has no public state
 * besides the mask constant.
 */
public class voip extends IPlugin
{
	/**
	 * Returned by getDatabaseMask as this plugin's bit in the host's database mask.
	 */
	public static final short DB_VOIP = 0x0001;
	
	/**
	 * Created in startup and set to null in shutdown, so every method that uses it checks for null
	 * first.
	 */
	private VoIPServer			m_voipServer;
	/**
	 * Built around m_voipServer in startup, so it exists only while the VoIP server object does.
	 */
	private VoIPUploadServer	m_voipUploadServer;
	private SIPServer			m_sipServer;
	
	/**
	 * Each result column takes a key, a label, a description and a unit, then a short and three
	 * more values. In every field here whose boolean is true (order, dorder, mos, dmos,
	 * rttconsistency), the first of the two numbers is higher than the second; in the others it is
	 * not.
	 */
	private final DatabaseField			m_fieldJitter = new DatabaseField(this, "jitter", "Upstream jitter", "The connection's upstream jitter", "ms", (short)5, 10, 100, false, 1);
	private final DatabaseField			m_fieldDJitter = new DatabaseField(this, "djitter", "Downstream jitter", "The connection's downstream jitter", "ms", (short)5, 10, 100, false, 1);
	private final DatabaseField			m_fieldMaxJitter = new DatabaseField(this, "maxjitter", "Upstream Maximum jitter", "The connection's upstream maximum jitter", "ms", (short)5, 10, 100, false, 1);
	private final DatabaseField			m_fieldDMaxJitter = new DatabaseField(this, "dmaxjitter", "Downstream Maximum jitter", "The connection's downstream maximum jitter", "ms", (short)5, 10, 100, false, 1);
	private final DatabaseField			m_fieldLoss = new DatabaseField(this, "loss", "Upstream packet loss", "The upstream packet loss", "%", (short)5, 5, 10, false, 1);
	private final DatabaseField			m_fieldUDistLoss = new DatabaseField(this, "updistloss", "Upstream Loss distribution", "Max Upstream loss distrubution window (% of window)", "%", (short)5, 5, 10, false, 1);
	private final DatabaseField			m_fieldDLoss = new DatabaseField(this, "dloss", "Downstream packet loss", "The downstream packet loss", "%", (short)5, 5, 10, false, 1);
	private final DatabaseField			m_fieldDDistLoss = new DatabaseField(this, "downdistloss", "Downstream Loss distribution", "Max Downstream loss distrubution window (% of window)", "%", (short)5, 5, 10, false, 1);
	private final DatabaseField			m_fieldOrder = new DatabaseField(this, "order", "Upstream packet order", "The upstream packet order", "%", (short)5, 95, 80, true, 1);
	private final DatabaseField			m_fieldDOrder = new DatabaseField(this, "dorder", "Downstream packet order", "The downstream packet order", "%", (short)5, 95, 80, true, 1);
	private final DatabaseField			m_fieldDiscards = new DatabaseField(this, "discards", "Packet discards", "The packet discards", "%", (short)5, 80, 95, false, 1);
	private final DatabaseField			m_fieldMOS = new DatabaseField(this, "mos", "MOS", "Mean Opinion Score", "", (short)5, 3, 2, true, 1);
	private final DatabaseField			m_fieldDMOS = new DatabaseField(this, "dmos", "DMOS", "Download Mean Opinion Score", "", (short)5, 3, 2, true, 1);
	private final DatabaseField			m_fieldRegister = new DatabaseField(this, "register", "REGISTER ms", "Time taken to perform SIP REGISTER", "ms", (short)2, 200, 1000, false, 0);
	private final DatabaseField			m_fieldInvite = new DatabaseField(this, "invite", "INVITE ms", "Time taken to perform SIP INVITE", "ms", (short)2, 200, 1000, false, 0);
	private final DatabaseField			m_fieldBye = new DatabaseField(this, "bye", "BYE ms", "Time taken to perform SIP BYE", "ms", (short)2, 200, 1000, false, 0);
	private final DatabaseField			m_rttmin = new DatabaseField( this, "rttmin", "RTTMin", "The minimum round-trip time to the server", "ms", (short)5, 100, 200, false, 0 );
	private final DatabaseField			m_rttmax = new DatabaseField( this, "rttmax", "RTTMax", "The maximum round-trip time to the server", "ms", (short)5, 100, 200, false, 0 );
	private final DatabaseField			m_rttavg = new DatabaseField( this, "rttavg", "RTTAvg", "The average round-trip time to the server", "ms", (short)5, 100, 200, false, 0 );
	private final DatabaseField			m_fieldRTTConsistency = new DatabaseField(this, "rttconsistency", "RTT Consistency", "The consistency of the round-trip time to the server", "%", (short)2, 60, 30, true, 0);
	private final DatabaseField			m_fieldSIPALGFW = new DatabaseField(this, "sipalgfw", "SIP ALG", "SIP Application Layer Gateway", "", (short)3, 0, 0, false, 0);
	private final DatabaseField			m_fieldErrors = new DatabaseField(this, "errors", "Errors", "Errors encountered", "", (short)3, 0, 0, false, 0);
	
	/**
	 * Lists all 22 fields declared above, each once, but not in declaration order: the rtt fields
	 * come as min, avg, max, and the two loss distribution fields come after rttconsistency. This
	 * array order is what getDatabaseFields returns.
	 */
	private final DatabaseField[]		m_fields =
	{
		m_fieldJitter,
		m_fieldDJitter,
		m_fieldMaxJitter,
		m_fieldDMaxJitter,
		m_fieldLoss,
		m_fieldDLoss,
		m_fieldOrder,
		m_fieldDOrder,
		m_fieldDiscards,
		m_fieldMOS,
		m_fieldDMOS,
		m_fieldRegister,
		m_fieldInvite,
		m_fieldBye,
		m_rttmin,
		m_rttavg,
		m_rttmax,
		m_fieldRTTConsistency,
		m_fieldUDistLoss,
		m_fieldDDistLoss,
		m_fieldSIPALGFW,
		m_fieldErrors
	};
	
	/**
	 * Per-test settings hold their defaults as strings. With the second argument 1 the defaults
	 * here are numbers, with 2 they are text such as "RIB" or "tcp", and with 3 the default is
	 * "no".
	 */
	private final TestSpecConfigField	m_testPacketsPerSecond = new TestSpecConfigField(this, "packetspersecond", 1, "50");
	private final TestSpecConfigField	m_testBytesPerPacket = new TestSpecConfigField(this, "bytesperpacket", 1, "160");
	private final TestSpecConfigField	m_testTestDuration = new TestSpecConfigField(this, "simulationseconds", 1, "10");
	private final TestSpecConfigField	m_testNumLines = new TestSpecConfigField(this, "lines", 1, "1");
	private final TestSpecConfigField	m_testDiscardMs = new TestSpecConfigField(this, "discardms", 1, "50");
	private final TestSpecConfigField	m_testOmitPackets = new TestSpecConfigField(this, "omitpackets", 1, "0");
	private final TestSpecConfigField	m_testSipTests = new TestSpecConfigField(this, "siptests", 2, "RIB");
	private final TestSpecConfigField	m_testSipType = new TestSpecConfigField(this, "siptype", 2, "tcp");
	private final TestSpecConfigField	m_testDSCPBits = new TestSpecConfigField(this, "dscp", 1, "0");
	private final TestSpecConfigField	m_testRttNumTests = new TestSpecConfigField(this, "rttnumtests", 1, "5");
	private final TestSpecConfigField	m_testLossDistributionWindow = new TestSpecConfigField(this, "lossdistributionwindow", 1, "100");
	private final TestSpecConfigField	m_testRFC3550Jitter = new TestSpecConfigField(this, "r3", 3, "no");
	private final TestSpecConfigField   m_testReportInterval = new TestSpecConfigField(this, "reportinterval", 1, "2");
	
	/**
	 * Holds all 13 test settings declared above, with reportinterval placed before r3;
	 * getTestSpecConfigFields returns this array as it stands.
	 */
	private final TestSpecConfigField[]	m_testFields =
	{
		m_testPacketsPerSecond,
		m_testBytesPerPacket,
		m_testTestDuration,
		m_testNumLines,
		m_testDiscardMs,
		m_testOmitPackets,
		m_testSipTests,
		m_testSipType,
		m_testDSCPBits,
		m_testRttNumTests,
		m_testLossDistributionWindow,
		m_testReportInterval,
		m_testRFC3550Jitter
	};
	
	/**
	 * Applet text and options keyed by name, with %0, %1 and so on as places for values filled in
	 * later. In this table type 1 entries hold numbers, type 2 hold text and type 3 hold yes/no.
	 * The closing boolean is true only for voiplabel.
	 */
	private final AppletConfigField[] m_appletFields =
	{
		new AppletConfigField("voip.adv_updistloss", (byte)2, "Distribution Loss: you --> server", false),
		new AppletConfigField("voip.adv_downdistloss", (byte)2, "Distribution Loss: server --> you", false),
	
		new AppletConfigField("voip.adv_djitter", (byte)2, "Jitter: server --> you", false),
		new AppletConfigField("voip.adv_dmaxjitter", (byte)2, "Jitter Maximum: server --> you", false),
		new AppletConfigField("voip.adv_dloss", (byte)2, "Packet loss: server --> you", false),
		new AppletConfigField("voip.adv_mos", (byte)2, "Estimated MOS score", false),
		new AppletConfigField("voip.adv_dmos", (byte)2, "Download Estimated MOS score", false),
		new AppletConfigField("voip.adv_order", (byte)2, "Packets out of order", false),
		new AppletConfigField("voip.adv_udiscards", (byte)2, "Packet discards", false),
		new AppletConfigField("voip.adv_ujitter", (byte)2, "Jitter: you --> server", false),
		new AppletConfigField("voip.adv_umaxjitter", (byte)2, "Jitter Maximum: you --> server", false),
		new AppletConfigField("voip.adv_uloss", (byte)2, "Packet loss: you --> server", false),
		new AppletConfigField("voip.adv_rttavg", (byte)2, "Average round trip time to server", false),
		new AppletConfigField("voip.adv_rttmin", (byte)2, "Minimum round trip time to server", false),
		new AppletConfigField("voip.adv_rttmax", (byte)2, "Maximum round trip time to server", false),
		new AppletConfigField("voip.adv_rttconsistency", (byte)2, "Round trip time consistency to server", false),
		new AppletConfigField("voip.rttaverage", (byte)2, "Average RTT (%0 ms)", false),
		new AppletConfigField("voip.rttgraphtitle", (byte)2, "Round Trip Time Consistency", false),
		new AppletConfigField("voip.rttxaxis", (byte)2, "Test #", false),
		new AppletConfigField("voip.rttyaxis", (byte)2, "RTT (ms)", false),
		new AppletConfigField("voip.rttnoresponse", (byte)2, "(Failed)", false),
		new AppletConfigField("voip.rttnotests", (byte)2, "No RTT tests have been performed", false),
		new AppletConfigField("voip.rttshowtab", (byte)3,"yes", false),
		new AppletConfigField("dortttest", (byte)3,"yes", false),
		new AppletConfigField("rtt", (byte)2,"Round Trip Time: %0 ms ", false),
		new AppletConfigField("rtt.labels", (byte)2, "(Good)<=100,(OK)<=200,(Slow)", false),
		new AppletConfigField("graph_voipdownload", (byte)2,"Voip Download line graph (%0 / %1)", false),
		new AppletConfigField("graph_voipupload", (byte)2,"Voip Upload line graph (%0 / %1)", false),
		new AppletConfigField("graph_voip", (byte)2,"VoIP quality test", false),
		new AppletConfigField("graph_voipx", (byte)2,"Packet #", false),
		new AppletConfigField("graph_voipy1", (byte)2,"Jitter (ms)", false),
		new AppletConfigField("graph_voipy2", (byte)2,"Packet loss (%)", false),
		new AppletConfigField("hijitter", (byte)2,"100", false),
		new AppletConfigField("jitter", (byte)2,"Jitter", false),
		new AppletConfigField("jitter2c", (byte)2,"0=00FF80\n3=C0FFC0\n10=FFFFC0\n40=FFC0C0\n100=FF8080", false),
		new AppletConfigField("jitterbadnum", (byte)1,"30", false),
		new AppletConfigField("jitterloss", (byte)2,"Up: %0ms avg Jitter, %1% Loss, Dn: %2ms avg Jitter, %3% Loss", false),
		new AppletConfigField("jitterbad", (byte)2,"Your connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which indicates that it is too unpredictable to sustain a constant flow of data. As such, voice-over-IP conversations may be broken.", false),
		new AppletConfigField("jittergood", (byte)2,"Your connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which indicates that it can produce a constant flow of data. Voice-over-IP conversations should be of good quality.", false),
		new AppletConfigField("jitternone", (byte)2,"We were unable to measure your connection's <b>jitter</b>, which would describe how well it delivers packets on time.", false),
		new AppletConfigField("jitterwarn", (byte)2,"Your connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which shows that it is relatively unpredictable, but should nonetheless be able to sustain a constant flow of data. As such, VoIP conversations should not be broken.", false),
		new AppletConfigField("djitterbad", (byte)2,"Your download connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which indicates that it is too unpredictable to sustain a constant flow of data. As such, voice-over-IP conversations may be broken.", false),
		new AppletConfigField("djittergood", (byte)2,"Your download connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which indicates that it can produce a constant flow of data. Voice-over-IP conversations should be of good quality.", false),
		new AppletConfigField("djitternone", (byte)2,"We were unable to measure your download connection's <b>jitter</b>, which would describe how well it delivers packets on time.", false),
		new AppletConfigField("djitterwarn", (byte)2,"Your download connection's <b><a href=tab_voip>jitter</a></b> was measured as %0 ms, which shows that it is relatively unpredictable, but should nonetheless be able to sustain a constant flow of data. As such, VoIP conversations should not be broken.", false),
		new AppletConfigField("jitterwarnnum", (byte)1,"8", false),
		new AppletConfigField("loss2c", (byte)2,"0=00FF80\n1=C0FFC0\n2=FFFFC0\n10=FFC0C0\n100=FF8080", false),
		new AppletConfigField("lossbadnum", (byte)1,"5", false),
		new AppletConfigField("lossbad", (byte)2,"Your connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is dropping too much data along the route to the server. As such, voice-over-IP conversations are likely to be broken.", false),
		new AppletConfigField("lossgood", (byte)2,"Your connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is accurately transferring data. Voice-over-IP conversations should be of good quality.", false),
		new AppletConfigField("lossnone", (byte)2,"We were unable to measure your connection's <b>packet loss</b>, which would indicate what percentage of packets are being dropped along the route to their destination.", false),
		new AppletConfigField("losswarn", (byte)2,"Your connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is dropping too much data along the route to the server. VoIP conversations may sound slightly broken, but should nonetheless be understandable.", false),
		new AppletConfigField("dlossbad", (byte)2,"Your download connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is dropping too much data along the route to the server. As such, voice-over-IP conversations are likely to be broken.", false),
		new AppletConfigField("dlossgood", (byte)2,"Your download connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is accurately transferring data. Voice-over-IP conversations should be of good quality.", false),
		new AppletConfigField("dlossnone", (byte)2,"We were unable to measure your download connection's <b>packet loss</b>, which would indicate what percentage of packets are being dropped along the route to their destination.", false),
		new AppletConfigField("dlosswarn", (byte)2,"Your download connection's <b><a href=tab_voip>packet loss</a></b> was measured at %0%, which indicates that it is dropping too much data along the route to the server. VoIP conversations may sound slightly broken, but should nonetheless be understandable.", false),
		new AppletConfigField("losswarnnum", (byte)1,"1", false),
		new AppletConfigField("mosnone", (byte)2,"Your connection's <b><a href=tab_voip>MOS score</a></b> cannot be calculated, as it requires values for packet loss, jitter, upload speed and download speed.", false),
		new AppletConfigField("mosscore", (byte)2,"Your connection's <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("mosbad", (byte)2,"Your connection's <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("mosbadnum", (byte)1,"3.4", false),
		new AppletConfigField("mosgood", (byte)2,"Your connection's <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("moswarn", (byte)2,"Your connection's <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("moswarnnum", (byte)1,"3.9", false),
		new AppletConfigField("dmosnone", (byte)2,"Your connection's download <b><a href=tab_voip>MOS score</a></b> cannot be calculated, as it requires values for packet loss, jitter, upload speed and download speed.", false),
		new AppletConfigField("dmosscore", (byte)2,"Your connection's download <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("dmosbad", (byte)2,"Your connection's download<b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("dmosbadnum", (byte)1,"3.4", false),
		new AppletConfigField("dmosgood", (byte)2,"Your connection's download <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("dmoswarn", (byte)2,"Your connection's download <b><a href=tab_voip>MOS score</a></b> is estimated to be %0.", false),
		new AppletConfigField("dmoswarnnum", (byte)1,"3.9", false),
		new AppletConfigField("packetloss", (byte)2,"Packet loss", false),
		new AppletConfigField("separateupdown", (byte)3,"no", false),
		new AppletConfigField("dscp", (byte)1,"0", false),
		new AppletConfigField("voip.conclusions", (byte)2, "jitter\ndjitter\nloss\ndloss\nmos\ndmos\nsip", false),
		new AppletConfigField("voip.graphdownstream", (byte)2, "Downstream jitter / packet loss", false),
		new AppletConfigField("voip.graphupstream", (byte)2, "Upstream jitter / packet loss", false),
		new AppletConfigField("voip.showstats", (byte)2, "header/VoIP test statistics\nujitter\ndjitter\nuloss\ndloss\nupdistloss\ndowndistloss\nudiscards\norder\nrttmin\nrttavg\nrttmax\nrttconsistency\nmos\ndmos", false),
		new AppletConfigField("rttminandmax", (byte)2, "RTT min/max: %0/%1ms, CoS %2%", false),
		new AppletConfigField("jitterandmax", (byte)2, "Jitter up/down: %0/%1ms, max %2/%3ms", false),
		new AppletConfigField("lossadist", (byte)2, "Loss up/down: %0/%1%, Distribution %2/%3%", false),
		new AppletConfigField("discards", (byte)2, "Discards up/down: %0/%1%", false),
		new AppletConfigField("mos", (byte)2, "MOS score: %0", false),
		new AppletConfigField("dmos", (byte)2, "Download MOS score: %0", false),
		new AppletConfigField("showsip", (byte)2, "SIP Register/Invite/Bye: %0/%1/%2 ms", false),
		new AppletConfigField("sipalg", (byte)2, "SIP ALG Firewall: %0", false),
		new AppletConfigField("siperror",(byte)2, "SIP test encountered an error", false),
		new AppletConfigField("sipnottested", (byte)2, "SIP test was not performed", false),
		new AppletConfigField("sipnotdetected", (byte)2, "SIP has not been detected", false),
		new AppletConfigField("sipdetected", (byte)2, "SIP has been detected", false),
		new AppletConfigField("voip.showlines", (byte)2, "legend\nrttminandmax\njitterandmax\nlossadist\ndiscards\nshowsip\nsipalg\nmos\ndmos\nmssid", false),
		new AppletConfigField("voip.sipnoresponse", (byte)2, "(No response)", false),
		new AppletConfigField("voip.sipstats", (byte)2, "SIP Response Times (ms)", false),
		new AppletConfigField("voip.sipregister", (byte)2, "Register", false),
		new AppletConfigField("voip.sipinvite", (byte)2, "Invite", false),
		new AppletConfigField("voip.sipbye", (byte)2, "Bye", false),
		new AppletConfigField("voipbackgroundoverlay", (byte)2, "", false),
		new AppletConfigField("voiperror", (byte)2, "Error: Cannot perform voice-over-IP simulation", false),
		new AppletConfigField("voiplabel", (byte)2, "jitter,0,0 ms,-\njitter,1,1 ms,-\njitter,2,2 ms,-\njitter,3,3 ms,-\njitter,5,5 ms,-\njitter,10,10 ms,-\njitter,20,20 ms,-\njitter,40,40 ms,-\njitter,100,100 ms,-\nloss,0,0 %,-\nloss,0.2,0.2 %,-\nloss,0.5,0.5 %,-\nloss,1,1 %,-\nloss,2,2 %,-\nloss,5,5 %,-\nloss,10,10 %,-\nloss,50,50 %,-\nloss,100,100 %,-\njitter,1,-,Radio quality\njitter,5,-,Standard quality\nloss,5,-,Broken sound", true),
		new AppletConfigField("voipworking", (byte)2, "Voice-over-IP simulation started, progress:", false),
	};

	/**
	 * The key the host uses for this plugin; getAppletTabs and getAppletTests return the same
	 * "voip" string.
	 */
	@Override
	public String getName() {
		return "voip";
	}

	@Override
	public String getDescription() {
		return "The Voice-over-IP plugin allows you to perform tests which measure your connection's suitability to Voice-over-IP application.";
	}

	@Override
	public String getDisplayName() {
		return "Voice-over-IP";
	}

	@Override
	public String getShortDisplayName() {
		return "MyVoIP";
	}

	/**
	 * Gives the host the DB_VOIP bit, which marks this plugin's data in the database.
	 */
	@Override
	public short getDatabaseMask() {
		return DB_VOIP;
	}

	@Override
	public int getBuildNumber() {
		return 1;
	}

	@Override
	public int getMinRequiredServerVersion() {
		return -1;
	}

	@Override
	public String getAppletConfigText() {
		return "";
	}

	@Override
	public void setServerConfig(KeyValueLine line)
	{
		boolean allow = "yes".equals(line.get("allowvoiptest")) && isEnabled();
		
		VoIPINI.setVoIPServerEnabled(allow);
		// Ports are clamped to 1..65535 with a default of 20000: voipport=70000 stores 65535 and
		// voipport=0 stores 1.
		VoIPINI.setVoIPServerPort(Math.max(1, Math.min(65535, (int)line.get("voipport", 20000L))));
		
		// Here 0 (the default) means "no upload server", so the lower clamp is 0, not 1. Upload is
		// turned on only when the test is allowed and the port is positive.
		int voipUpstreamPort = Math.max(0, Math.min(65535, (int)line.get("voipdownstreamport", 0L)));
		VoIPINI.setVoIPServerDoUpload(allow && voipUpstreamPort > 0);
		// The port is written only when positive, so setting the port to 0 switches upload off but
		// keeps the last stored port.
		if ( voipUpstreamPort > 0 )
			VoIPINI.setVoIPUploadServerPort(voipUpstreamPort);
		
		// Defaults to 5060 and uses the same 1..65535 clamp. This method does not change whether
		// the SIP server is enabled; startServer reads that flag from VoIPINI on its own.
		VoIPINI.setSIPServerPort(Math.max(1, Math.min(65535, (int)line.get("voipsipport", 5060L))));
		
		// Packets per second are capped at 100000, with a default of 10000.
		VoIPINI.setVoIPMaxPPS(Math.min(100000, (int)line.get("voipmaxpps", 10000L)));
	}

	@Override
	public String[][] getServerConfig()
	{
		String[][] config = new String[2][];
		
		config[0] = new String[] {"ALLOWVOIPTESTCHECKED", "VOIPPORT", "VOIPDOWNSTREAMPORT", "VOIP.SIPPORT", "VOIPMAXPPS"};
		// Mirrors how setServerConfig reads the input: upload off is shown as "0", the same value
		// that turns it off on input. A ticked allow box is shown by the string "checked".
		config[1] = new String[] {VoIPINI.isVoIPServerEnabled() ? "checked" : "", VoIPINI.getVoIPServerPort()+"", VoIPINI.isVoIPServerDoUpload() ? (VoIPINI.getVoIPUploadServerPort()+"") : "0", VoIPINI.getSIPServerPort()+"", VoIPINI.getVoIPMaxPPS()+""};
		return config;
	}

	@Override
	protected boolean startup()
	{
		m_voipServer = new VoIPServer();
		m_voipUploadServer = new VoIPUploadServer(m_voipServer);
		m_sipServer = new SIPServer();
		
		return true;
	}

	@Override
	protected boolean shutdown()
	{
		stopServer();
		
		m_voipServer = null;
		m_voipUploadServer = null;
		m_sipServer = null;
		
		return true;
	}

	@Override
	public boolean startServer() {
		if ( isEnabled() && VoIPINI.isVoIPServerEnabled() && m_voipServer != null )
			m_voipServer.start();
		if ( isEnabled() && VoIPINI.isVoIPServerDoUpload() && m_voipUploadServer != null )
			m_voipUploadServer.start();
		if ( isEnabled() && VoIPINI.isSIPServerEnabled() )
			m_sipServer.start();
		
		return true;
	}

	@Override
	public boolean stopServer()
	{
		if ( m_voipServer != null )
			m_voipServer.stop();
		if ( m_voipUploadServer != null )
			m_voipUploadServer.stop();
		if ( m_sipServer != null )
			m_sipServer.stop();
		
		return true;
	}

	@Override
	public void reconfigureServer()
	{
		if ( isEnabled() )
		{
			if ( m_voipServer != null )
				m_voipServer.reconfigure();
			if ( m_voipUploadServer != null )
				m_voipUploadServer.reconfigure();
			if ( m_sipServer != null )
				m_sipServer.reconfigure();
		}	
	}
	
	@Override
	public Object[][] getMSSOptions()
	{
		if ( isEnabled() && m_voipServer != null && m_sipServer != null )
		{
			Object[][] options = new Object[2][3];
			
			// Warn when the bound port differs from the configured one
			if ( VoIPINI.getVoIPServerPort() != m_voipServer.getBindPort() )
				Boot.appLog("**WARNING** voip getMSSOptions voip.port="+m_voipServer.getBindPort()+" should be "+VoIPINI.getVoIPServerPort());
			
			// Both rows are replaced by four-entry arrays, so the initial three-slot inner arrays
			// are never used.
			options[0] = new String[] {"voip.port", "voip.uploadport", "voip.sipport", "voip.maxpps" };
			// Upload and SIP ports are -1 when their servers are off. The upload value is the
			// configured port, while the SIP value is the port the SIP server bound.
			options[1] = new Object[] {
				new Integer(m_voipServer.getBindPort()),
				new Integer(VoIPINI.isVoIPServerDoUpload() ? VoIPINI.getVoIPUploadServerPort() : -1),
				new Integer(VoIPINI.isSIPServerEnabled() ? m_sipServer.getBindPort() : -1),
				new Integer(VoIPINI.getVoIPMaxPPS())
			};
			
			return options;
		}
		else
			return null;
	}
	
	@Override
	public DatabaseField[] getDatabaseFields() {
		return m_fields;
	}
	
	@Override
	public TestSpecConfigField[] getTestSpecConfigFields() {
		return m_testFields;
	}
	
	@Override
	public String[][] getDatabaseResultSubstitutions(DetailFile f, boolean isAdmin, Hashtable table)
	{
		float[] djitter = f == null ? null : f.getKeyAsFloatArray("djtr");
		boolean[] dloss = f == null ? null : f.getKeyAsBooleanArray("dloss");
		boolean noDownloadVoip = djitter == null || dloss == null;
		
		String[] keys = new String[]{"NODOWNLOADVOIPCOMMENTSTART", "NODOWNLOADVOIPCOMMENTEND"};
		String[] values = new String[]{noDownloadVoip ? "<!--" : "", noDownloadVoip ? "-->" : ""};
		return new String[][] {keys, values};
	}
	
	@Override
	public HttpResponse getHttpResponse(MySpeedClient client, String path, KeyValueLine cidInfo, Vector vRealmKeys, Vector vResultKeys, boolean noDetailedAccess)
	{
		HttpResponse response = null;
		
		if ( path.equals("/graph.gif") && !noDetailedAccess )
		{
			// A positive value from doPermission ends the request. That value is passed back in
			// bytesWritten of an otherwise empty response, and no data is loaded.
			int realmKey = client.doPermission(vResultKeys, path, 16);
			
			if ( realmKey > 0 )
			{
				response = new HttpResponse();
				response.bytesWritten = realmKey;
			}
			else
			{
				long timestamp = 0;
				int serverID = 0;
				
				// A missing or malformed id leaves timestamp at 0, which skips the database lookup
				// and leads to a 404 below. A bad serverid falls back to 0.
				try { timestamp = Long.parseLong(cidInfo.get("id")); } catch ( Exception e ) {}
				try { serverID = Integer.parseInt(cidInfo.get("serverid")); } catch ( Exception e ) {}
				DetailFile f = timestamp == 0 ? null : Boot.getDatabase().getDetailFile(timestamp, serverID);
				// down=y adds the "d" prefix, which picks the "djtr"/"dloss" keys; otherwise the
				// upload keys "jtr"/"loss" are read.
				String prefix = "y".equals(cidInfo.get("down", "n")) ? "d" : ""; 
				float[] jitter = f == null ? null : f.getKeyAsFloatArray(prefix + "jtr");
				boolean[] loss = f == null ? null : f.getKeyAsBooleanArray(prefix + "loss");
				int w = 640;
				int h = 480;
				
				// Size defaults to 640x480 when the parameters are absent or not numbers, and is
				// then clamped to 1..4096: w=10000 becomes 4096, and w=0 or a negative value
				// becomes 1.
				try { w = Integer.parseInt(cidInfo.get("w")); } catch ( Exception e ) {}
				try { h = Integer.parseInt(cidInfo.get("h")); } catch ( Exception e ) {}
				w = Math.max(1, Math.min(4096, w));
				h = Math.max(1, Math.min(4096, h));
	
				// Both series must exist; a file with jitter but no loss array, or the reverse,
				// also gets a 404.
				if ( jitter == null || loss == null )
				{
					response = new HttpResponse(404);
				}
				else
				{
					// l and r each default to "y", so the graph draws both the jitter and the loss
					// series unless the query turns one off with any other value.
					boolean drawJitter = "y".equals(cidInfo.get("l", "y"));
					boolean drawLoss = "y".equals(cidInfo.get("r", "y"));
					VoIPGraph vg = new VoIPGraph(jitter, loss);
					byte[] gif = vg.drawVoIPGraph(w, h, drawJitter, drawLoss, "Packet #");
					
					// If drawVoIPGraph returns no image, a 404 is sent instead of an empty 200.
					if ( gif == null )
						response = new HttpResponse(404);
					else
						response = new HttpResponse(200, "image/gif", gif);
				}
			}
		}
		else if ( path.equals("/voiptable") && !noDetailedAccess )
		{
			// Uses the same permission check and early return as the graph path.
			int realmKey = client.doPermission(vResultKeys, path, 16);
			
			if ( realmKey > 0 )
			{
				response = new HttpResponse();
				response.bytesWritten = realmKey;
			}
			else
			{
				long timestamp = 0;
				int serverID = 0;
				
				try { timestamp = Long.parseLong(cidInfo.get("id")); } catch ( Exception e ) {}
				try { serverID = Integer.parseInt(cidInfo.get("serverid")); } catch ( Exception e ) {}
				DetailFile f = timestamp == 0 ? null : Boot.getDatabase().getDetailFile(timestamp, serverID);
				String prefix = "y".equals(cidInfo.get("down", "n")) ? "d" : "";
				// Only the exact value format=excel changes the output, and only its content type;
				// the body is the same text in both cases.
				boolean excel = "excel".equals(cidInfo.get("format"));
				float[] jitter = f == null ? null : f.getKeyAsFloatArray(prefix + "jtr");
				boolean[] loss = f == null ? null : f.getKeyAsBooleanArray(prefix + "loss");
	
				if ( jitter == null || loss == null )
				{
					response = new HttpResponse(404);
				}
				else
				{
					// Writes a header row and then one tab-separated row per packet, with CRLF
					// line ends. A lost packet shows "-" instead of its jitter value. For example,
					// jitter {1.5, 2.0} with loss {false, true} gives the rows "0\t1.5" and
					// "1\t-".
					StringBuffer buf = new StringBuffer();
					
					buf.append("Packet #\tJitter\r\n");
					// The row count follows jitter's length, and each row reads loss at the same
					// index, so the two arrays are expected to be the same length.
					for ( int i = 0; i < jitter.length; i++ )
						buf.append(i + "\t" + (loss[i] ? "-" : ""+jitter[i]) + "\r\n");
					
					response = new HttpResponse(200, excel?"application/vnd.ms-excel":"text/plain", buf.toString());
				}
			}
		}
		
		// Still null here if the path did not match or detailed access was refused; that null is
		// passed back to the host.
		return response;
	}
	
	@Override
	public AppletConfigField[] getAppletConfigFields()
	{
		return m_appletFields;
	}
	
	@Override
	public String[] getAppletTabs() {
		return new String[] {"voip"};
	}
	
	@Override
	public String[] getAppletTests() {
		return new String[] {"voip"};
	}
	
	@Override
	public String getAgentTestFriendlyName()
	{
		return "VoIP simulation";
	}
}
