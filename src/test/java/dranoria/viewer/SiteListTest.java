/*
 * Exercises the site list, the site editor and quick connect from the app's launch, comparing what
 * the screens show with the CSV lines of AnViewer.lst and AnViewer.quick. Each test writes the
 * site file, launches the host and clicks through screens with click(), which returns whatever
 * activity is on top after settling. Comparing that result with the current activity shows whether
 * a click moved to another screen or was refused. Files are read back byte for byte, so line
 * separators and field order are checked exactly. Tests that connect start a stub Recorder and
 * point a site at its port, and tearDown closes it.
 */
package dranoria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.Recorder;

/** The site list, the site editor and quick connect, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest
{
	/**
	 * Nine fields in the order the app reads them: name, address, port, user, password, web port,
	 * push flag, push MAC ("null" when none) and P2P flag.
	 */
	static final String SHOP = "Shop,10.1.2.3,9000,admin,1234,8080,false,null,false";
	static final String HOME = "Home,home.example,9100,guest,pw,80,false,null,false";

	Start host = new Start();
	Recorder rec;

	@After
	public void tearDown()
	{
		host.close();
		if(rec != null)
			rec.close();
	}

	static void write(String file, String text) throws Exception
	{
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, 0);
		// Writes the text exactly as given, with no separator added, and replaces any earlier
		// content.
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	static String read(String file) throws Exception
	{
		// Reads raw bytes, so CRLF separators and the final separator must match exactly.
		return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
	}

	Activity launch(String... sites) throws Exception
	{
		// Lines are joined with CRLF plus a trailing CRLF. With no sites, an empty file is written
		// rather than none.
		write("AnViewer.lst", sites.length == 0 ? "" : String.join("\r\n", sites) + "\r\n");
		Activity a = host.launch();
		assertEquals(SiteList.class, a.getClass());
		return a;
	}

	Activity click(Activity a, int id) throws Exception
	{
		a.findViewById(id).performClick();
		// Settles for 200 ms and returns the top activity. A caller can tell a refused save (the
		// editor is still on top) from an accepted one (the list is back).
		return host.settle(200);
	}

	static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a)
	{
		return a.findViewById(android.R.id.list);
	}

	/** Opens New in the list and fills every field but the push and P2P boxes. */
	Activity newSite(Activity list, String name, String address, String port) throws Exception
	{
		// User id and web port keep the editor's defaults, ADMIN and 80, which the expected lines
		// rely on.
		Activity edit = click(list, R.id.site_buttonNew);
		assertEquals(SiteEdit.class, edit.getClass());
		type(edit, R.id.siteedit_editDvrName, name);
		type(edit, R.id.siteedit_editDvrAddress, address);
		type(edit, R.id.siteedit_editPortNumber, port);
		type(edit, R.id.siteedit_editPassword, "pw");
		return edit;
	}

	static int freePort() throws Exception
	{
		// Binds an ephemeral loopback port and releases it at once, giving a port with no listener
		// for a site that cannot be reached.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void listShowsSavedSitesAndFilters() throws Exception
	{
		Activity a = launch(SHOP, HOME);
		ListView l = list(a);
		assertEquals(2, l.getCount());
		// Rows read "name( address, port, web port )", and the first row starts checked.
		assertEquals("Shop( 10.1.2.3, 9000, 8080 )", l.getItemAtPosition(0));
		assertEquals("Home( home.example, 9100, 80 )", l.getItemAtPosition(1));
		assertEquals(0, l.getCheckedItemPosition());
		l.performItemClick(l.getChildAt(1), 1, 1);
		assertEquals(1, l.getCheckedItemPosition());

		// The search box filters rows by text; emptying it brings back every row.
		type(a, R.id.listSearch, "Home");
		assertEquals(1, l.getCount());
		assertEquals("Home( home.example, 9100, 80 )", l.getItemAtPosition(0));
		type(a, R.id.listSearch, "");
		assertEquals(2, l.getCount());
	}

	@Test
	public void newSiteSavesRecordOnlyWhenEveryFieldIsFilled() throws Exception
	{
		Activity list = launch(SHOP);
		Activity edit = click(list, R.id.site_buttonNew);
		assertEquals(SiteEdit.class, edit.getClass());
		assertEquals("", text(edit, R.id.siteedit_editDvrName));
		assertEquals("", text(edit, R.id.siteedit_editDvrAddress));
		// New-site defaults are port 9000, web port 80 and user ADMIN. The QR button stays hidden
		// until P2P is ticked.
		assertEquals("9000", text(edit, R.id.siteedit_editPortNumber));
		assertEquals("80", text(edit, R.id.siteedit_editHttpPort));
		assertEquals("ADMIN", text(edit, R.id.siteedit_editUserId));
		assertEquals("", text(edit, R.id.siteedit_editPassword));
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.siteedit_buttonQR).getVisibility());

		type(edit, R.id.siteedit_editDvrName, "Office");
		type(edit, R.id.siteedit_editDvrAddress, "127.0.0.1");
		// With the password empty, Save keeps the editor open and adds nothing.
		assertEquals(edit, click(edit, R.id.siteedit_buttonSave));
		assertEquals(1, list(list).getCount());

		type(edit, R.id.siteedit_editPassword, "pw");
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		// A saved record gains six fields after the nine that are read. Loaded lines without them,
		// such as SHOP, are written back unchanged.
		String office = "Office,127.0.0.1,9000,ADMIN,pw,80,false,null,false,1,0,0,0,0,false";
		assertEquals("Office( 127.0.0.1, 9000, 80 )", list(list).getItemAtPosition(1));
		assertEquals(SHOP + "\r\n" + office + "\r\n", read("AnViewer.lst"));
	}

	@Test
	public void duplicateNameOrCommaIsRefused() throws Exception
	{
		Activity list = launch(SHOP);
		Activity edit = newSite(list, "Shop", "127.0.0.1", "9000");
		// The name "Shop" already exists, so Save is refused with a toast and the editor stays
		// open.
		assertEquals(edit, click(edit, R.id.siteedit_buttonSave));
		assertEquals("Exist Connection Name", ShadowToast.getTextOfLatestToast());

		// a comma would shift the saved line's fields
		type(edit, R.id.siteedit_editDvrName, "Office");
		type(edit, R.id.siteedit_editPassword, "p,w");
		assertEquals(edit, click(edit, R.id.siteedit_buttonSave));
		assertEquals("Comma Not Allowed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(list).getCount());
		assertEquals(SHOP + "\r\n", read("AnViewer.lst"));
	}

	@Test
	public void pushFlagStoresRecorderMacOrNull() throws Exception
	{
		// The stub accepts the editor's default user and this password. With the push box ticked,
		// Save asks the recorder for its MAC and stores it.
		rec = new Recorder(0, 4, "ADMIN", "pw");
		Activity list = launch();
		Activity edit = newSite(list, "Dvr", "127.0.0.1", "" + rec.getPort());
		edit.findViewById(R.id.checkBox1).performClick();
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		assertEquals("Dvr,127.0.0.1," + rec.getPort() + ",ADMIN,pw,80,true,00:1C:2D:3E:4F:50,false,1,0,0,0,0,false\r\n", read("AnViewer.lst"));

		int dead = freePort();
		// When the recorder cannot be reached, the site is still saved, with "null" as its push
		// MAC.
		edit = newSite(list, "Gone", "127.0.0.1", "" + dead);
		edit.findViewById(R.id.checkBox1).performClick();
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		assertEquals("Gone( 127.0.0.1, " + dead + ", 80 )", list(list).getItemAtPosition(1));
		assertEquals("Gone,127.0.0.1," + dead + ",ADMIN,pw,80,true,null,false,1,0,0,0,0,false", read("AnViewer.lst").split("\r\n")[1]);
	}

	@Test
	public void p2pShowsQrAndScanFillsNameAndAddress() throws Exception
	{
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers a scanner activity for the SCAN action so that the QR button's intent resolves
		// and is recorded in host.outside.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, scan);

		Activity list = launch();
		Activity edit = click(list, R.id.site_buttonNew);
		click(edit, R.id.ckbox_p2p);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.siteedit_buttonQR).getVisibility());
		// P2P disables both port fields, so the saved line keeps the defaults 9000 and 80.
		assertFalse(edit.findViewById(R.id.siteedit_editPortNumber).isEnabled());
		assertFalse(edit.findViewById(R.id.siteedit_editHttpPort).isEnabled());

		click(edit, R.id.siteedit_buttonQR);
		assertEquals(1, host.outside.size());
		IntentForResult started = host.outside.get(0);
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		// The scan result is comma-separated: its third field fills the name and its second fills
		// the address.
		shadowOf(edit).callOnActivityResult(started.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "woody,001C2D3E4F50,Gate"));
		assertEquals("Gate", text(edit, R.id.siteedit_editDvrName));
		assertEquals("001C2D3E4F50", text(edit, R.id.siteedit_editDvrAddress));

		type(edit, R.id.siteedit_editPassword, "pw");
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		// For a P2P site, the stored MAC is the scanned address written with colons.
		assertEquals("Gate,001C2D3E4F50,9000,ADMIN,pw,80,false,00:1C:2D:3E:4F:50,true,1,0,0,0,0,false\r\n", read("AnViewer.lst"));
	}

	@Test
	public void editReplacesCheckedRecord() throws Exception
	{
		Activity list = launch(SHOP, HOME);
		ListView l = list(list);
		// Checks row 1 (Home). Edit loads that record, and Save replaces it in place, keeping the
		// row count and order.
		l.performItemClick(l.getChildAt(1), 1, 1);
		Activity edit = click(list, R.id.site_buttonEdit);
		assertEquals(SiteEdit.class, edit.getClass());
		assertEquals("Home", text(edit, R.id.siteedit_editDvrName));
		assertEquals("home.example", text(edit, R.id.siteedit_editDvrAddress));
		assertEquals("guest", text(edit, R.id.siteedit_editUserId));

		type(edit, R.id.siteedit_editDvrAddress, "home2.example");
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		String home2 = "Home,home2.example,9100,guest,pw,80,false,null,false,1,0,0,0,0,false";
		assertEquals(2, l.getCount());
		assertEquals("Home( home2.example, 9100, 80 )", l.getItemAtPosition(1));
		assertEquals(SHOP + "\r\n" + home2 + "\r\n", read("AnViewer.lst"));
	}

	@Test
	public void deleteAsksAndRemovesOnYesOnly() throws Exception
	{
		Activity list = launch(SHOP, HOME);
		// Delete acts on the default-checked row 0 (Shop), but only after Yes; No leaves both
		// rows.
		click(list, R.id.site_buttonDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle(200);
		assertEquals(2, list(list).getCount());

		click(list, R.id.site_buttonDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(200);
		assertEquals(1, list(list).getCount());
		assertEquals("Home( home.example, 9100, 80 )", list(list).getItemAtPosition(0));
		assertEquals(HOME + "\r\n", read("AnViewer.lst"));
	}

	@Test
	public void filterActsOnTheRecordShownChecked() throws Exception
	{
		String quarry = "Quarry,quarry.example,9200,admin,pw,81,false,null,false";
		Activity list = launch(SHOP, HOME, quarry);
		ListView l = list(list);
		type(list, R.id.listSearch, "Quarry");
		host.settle(100);
		assertEquals(1, l.getCount());
		// With the filter on, the only visible row is row 0 and checked, and Menu, Edit and Delete
		// all act on Quarry, not on the unfiltered first row.
		assertEquals(0, l.getCheckedItemPosition());

		click(list, R.id.site_buttonMenu);
		assertEquals("http://quarry.example:81", host.outside.get(0).intent.getDataString());
		Activity edit = click(list, R.id.site_buttonEdit);
		assertEquals("quarry.example", text(edit, R.id.siteedit_editDvrAddress));
		type(edit, R.id.siteedit_editDvrAddress, "q2.example");
		assertEquals(list, click(edit, R.id.siteedit_buttonSave));
		assertEquals("Quarry( q2.example, 9200, 81 )", l.getItemAtPosition(0));
		// Only Quarry's line changes; it moves from nine fields to the saved fifteen.
		assertEquals(SHOP + "\r\n" + HOME + "\r\nQuarry,q2.example,9200,admin,pw,81,false,null,false,1,0,0,0,0,false\r\n", read("AnViewer.lst"));

		click(list, R.id.site_buttonDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(200);
		assertEquals(0, l.getCount());
		// Deleting the filtered record leaves the filtered view empty and the other lines
		// untouched.
		assertEquals(SHOP + "\r\n" + HOME + "\r\n", read("AnViewer.lst"));
	}

	@Test
	public void menuOpensWebPageAndDdnsForP2p() throws Exception
	{
		// "Old" has only eight fields, so it has no P2P flag; Cam is flagged, but its address is
		// not a MAC.
		Activity list = launch(SHOP, "Gate,001C2D3E4F50,9000,ADMIN,pw,80,false,00:1C:2D:3E:4F:50,true",
				"Old,10.1.2.4,9000,admin,1234,8081,false,null", "Cam,4F50,9000,ADMIN,pw,80,false,null,true");
		click(list, R.id.site_buttonMenu);
		ListView l = list(list);
		// Checks rows 1 to 3 in turn and opens each one's page, giving four started intents in row
		// order.
		for(int i = 1; i < 4; i++)
		{
			l.performItemClick(l.getChildAt(i), i, i);
			click(list, R.id.site_buttonMenu);
		}
		assertEquals(4, host.outside.size());
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).intent.getAction());
		assertEquals("http://10.1.2.3:8080", host.outside.get(0).intent.getDataString());
		// For a P2P site whose address is a MAC, Menu opens a DDNS host name built from that
		// address instead of the address itself.
		assertEquals("http://03E4F50.ns.ddns-service.example:80", host.outside.get(1).intent.getDataString());
		// a line without the P2P flag, and a flagged one whose address is no MAC
		assertEquals("http://10.1.2.4:8081", host.outside.get(2).intent.getDataString());
		assertEquals("http://4F50:80", host.outside.get(3).intent.getDataString());
	}

	@Test
	public void shortLineIsShownByItsNameAndLaterSitesLoad() throws Exception
	{
		// A line with only two fields is still listed, and the lines after it still load.
		Activity list = launch(SHOP, "Bad,1.2.3.4", HOME);
		ListView l = list(list);
		assertEquals(3, l.getCount());
		// A short line is shown by its name alone.
		assertEquals("Bad", l.getItemAtPosition(1));
		assertEquals("Home( home.example, 9100, 80 )", l.getItemAtPosition(2));

		// it has no web port to open or connect with
		l.performItemClick(l.getChildAt(1), 1, 1);
		click(list, R.id.site_buttonMenu);
		// Connect stays on the list and Menu starts nothing for this record.
		assertEquals(list, click(list, R.id.site_buttonConnect));
		assertEquals(0, host.outside.size());
		type(list, R.id.listSearch, "Bad");
		assertEquals("Bad", l.getItemAtPosition(0));
	}

	@Test
	public void connectReturnsRecordToViewer() throws Exception
	{
		rec = new Recorder(0, 4, "admin", "pw");
		Activity list = launch("Bad,10.1.2.3,9000,admin,pw,80,false,null,true", "Dvr,127.0.0.1," + rec.getPort() + ",admin,pw,80,false,null,false");
		// Row 0 is a P2P site whose address is no MAC, and Connect on it leaves the list on top.
		assertEquals(list, click(list, R.id.site_buttonConnect));

		ListView l = list(list);
		// A long press on a row connects: the list finishes, and the viewer gets the site name
		// both as connect_name and, after a tab, in its title.
		l.getChildAt(1).performLongClick();
		Activity top = host.settle(200);
		assertEquals(AnViewer.class, top.getClass());
		assertTrue(list.isFinishing());
		assertEquals("Dvr", AnViewer.connect_name);
		assertEquals("\tDvr", text(top, R.id.text_title_main));
		Recorder.Packet login = rec.await(Recorder.LOGIN, 5000);
		assertNotNull(login);
		// The first five login bytes carry the user name.
		assertEquals("admin", new String(login.payload, 0, 5, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void quickConnectLoadsLastValuesAndReturnsQuick() throws Exception
	{
		rec = new Recorder(0, 4, "guest", "pw");
		// Quick-connect fields in order: host, port, user, password, then three further values
		// that the screen writes back unchanged.
		write("AnViewer.quick", "127.0.0.1," + rec.getPort() + ",admin,pw,no,0,0");
		Activity quick = click(launch(), R.id.Edit_quick_Connect);
		assertEquals(QuickConnect.class, quick.getClass());
		assertEquals("127.0.0.1", text(quick, R.id.EditTextHostName));
		assertEquals("" + rec.getPort(), text(quick, R.id.EditTextPortNum));
		assertEquals("admin", text(quick, R.id.EditTextUserId));
		assertEquals("pw", text(quick, R.id.EditTextPassword));

		type(quick, R.id.EditTextUserId, "guest");
		// Connect saves the edited values to AnViewer.quick and opens the viewer under the name
		// "Quick".
		Activity top = click(quick, R.id.Button02);
		assertEquals(AnViewer.class, top.getClass());
		assertEquals("127.0.0.1," + rec.getPort() + ",guest,pw,no,0,0", read("AnViewer.quick"));
		assertEquals("Quick", AnViewer.connect_name);
		assertEquals("\tQuick", text(top, R.id.text_title_main));
		Recorder.Packet login = rec.await(Recorder.LOGIN, 5000);
		assertNotNull(login);
		assertEquals("guest", new String(login.payload, 0, 5, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void tabsMoveBetweenScreensAndCloseEnds() throws Exception
	{
		Activity a = click(launch(), R.id.Edit_quick_Connect);
		assertEquals(QuickConnect.class, a.getClass());
		// No quick file is written in this test, so the screen shows its defaults.
		assertEquals("", text(a, R.id.EditTextHostName));
		assertEquals("9000", text(a, R.id.EditTextPortNum));
		assertEquals("ADMIN", text(a, R.id.EditTextUserId));
		assertEquals("", text(a, R.id.EditTextPassword));
		// Each tab button replaces the current screen: QuickConnect, the push list, the site list,
		// the push list, QuickConnect and then the site list again.
		a = click(a, R.id.quick_PushAlarm);
		assertEquals(PushAlarmList.class, a.getClass());
		a = click(a, R.id.push_buttonList);
		assertEquals(SiteList.class, a.getClass());
		a = click(a, R.id.Edit_dvr_push);
		assertEquals(PushAlarmList.class, a.getClass());
		a = click(a, R.id.push_buttonConnect);
		assertEquals(QuickConnect.class, a.getClass());
		a = click(a, R.id.quick_buttonList);
		assertEquals(SiteList.class, a.getClass());
		Activity list = a;
		// Close on the site list returns to AnViewer and finishes the list.
		assertEquals(AnViewer.class, click(list, R.id.site_buttonClose).getClass());
		assertTrue(list.isFinishing());
	}
}
