/*
 * Writes two saved sites into the app's private AnViewer.lst, launches the app through Start as
 * the launcher would, and checks that it comes to rest on SiteList showing both sites in file
 * order; tearDown closes every activity Start opened.
 */
package dranoria.viewer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	Start host = new Start();

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void launcherReachesSiteListWithSavedSites() throws Exception
	{
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("AnViewer.lst", 0);
		out.write(("Shop,10.1.2.3,9000,admin,1234,80,false,null,false\r\n"
				+ "Home,home.example,9100,guest,pw,8080,false,null,false\r\n").getBytes());
		out.close();

		Activity top = host.launch();

		assertEquals(SiteList.class, top.getClass());
		ListView list = top.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// Each row shows the first, second, third and sixth comma-separated fields of its line.
		assertEquals("Shop( 10.1.2.3, 9000, 80 )", list.getItemAtPosition(0));
		assertEquals("Home( home.example, 9100, 8080 )", list.getItemAtPosition(1));
	}
}
