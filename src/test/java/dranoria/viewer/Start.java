package dranoria.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: plays Android's part under Robolectric. It launches AnViewer as the launcher does,
 * starts each activity that the app starts, hands a finished activity's result back to the one
 * that asked for it, and stops at the first screen that waits for a person, which it prints and
 * saves as target/start.png. Tests reuse launch(), settle(), until(), top() and close().
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * One activity the host started. requester and requestCode say where its result goes; resumed
	 * says whether it must be paused before it is stopped.
	 */
	static class Entry
	{
		ActivityController<? extends Activity> ctl;
		Entry requester;
		int requestCode;
		boolean resumed;
	}

	/**
	 * Activities in start order, top last. Finishing ones stay here until step() ends them.
	 */
	final ArrayList<Entry> stack = new ArrayList<Entry>();
	/** Intents that no activity of the app handles (a browser, a scanner), for tests to answer. */
	final ArrayList<IntentForResult> outside = new ArrayList<IntentForResult>();
	/** Who started each intent: Robolectric logs only the intent, an activity monitor sees its caller. */
	final Map<Intent, Context> callers = Collections.synchronizedMap(new HashMap<Intent, Context>());
	/**
	 * The launcher activity. Every later start is read through its shadow, and it is never
	 * cleared, not even after it finishes.
	 */
	Activity first;

	@Test
	public void run() throws Exception
	{
		Activity a = launch();
		System.out.println("Screen: " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
		View v = a.getWindow().getDecorView();
		// createBitmap fails on a width or height of 0, so the decor view must have been laid out.
		// The target folder must exist for the save.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("target/start.png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/start.png");
		close();
	}

	static void print(View v)
	{
		// A hidden view is skipped together with all its children.
		if(!v.isShown())
			return;
		if(v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	public Activity launch() throws Exception
	{
		// App statics outlive a Robolectric test; a new process starts upright.
		AnViewer.gLandScape = 1;
		// Grants every permission the manifest requests, so the app never stops to ask for one.
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication()
				.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options)
			{
				callers.put(intent, who);
				// Returning null lets the start go ahead; the monitor only records who made it.
				return null;
			}
		});
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AnViewer.class);
		// Code -1: the launcher activity waits for no result.
		open(intent, null, -1);
		return settle(2000);
	}

	void open(Intent intent, Entry requester, int code) throws Exception
	{
		Entry e = new Entry();
		// This needs an explicit component; step() only opens intents that have one.
		e.ctl = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		e.requester = requester;
		e.requestCode = code;
		Entry top = topEntry();
		// The old top is paused before the new activity is created, in the order Android uses.
		if(top != null && top.resumed)
		{
			top.ctl.pause();
			top.resumed = false;
		}
		stack.add(e);
		if(first == null)
			first = e.ctl.get();
		e.ctl.setup();
		e.resumed = true;
	}

	Entry topEntry()
	{
		// A finishing activity never counts as the top.
		for(int i = stack.size() - 1; i >= 0; i--)
			if(!stack.get(i).ctl.get().isFinishing())
				return stack.get(i);
		return null;
	}

	public Activity top()
	{
		Entry e = topEntry();
		return e == null ? null : e.ctl.get();
	}

	/**
	 * Runs the main looper in step with the clock, following activities, until quietMs pass with
	 * nothing to follow. The top activity's focused view then is its current focus, as Android's
	 * window focus makes it (Robolectric leaves getCurrentFocus() to the host).
	 */
	public Activity settle(long quietMs) throws Exception
	{
		long quiet = System.currentTimeMillis();
		// The quiet time is wall-clock time, so settle() always takes at least quietMs. Each start
		// or finish it follows restarts the count.
		while(System.currentTimeMillis() - quiet < quietMs)
		{
			// Each turn advances the looper clock by 20 ms. The sleep gives background threads
			// real time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(step())
				quiet = System.currentTimeMillis();
			else
				Thread.sleep(20);
		}
		Activity top = top();
		if(top != null)
			shadowOf(top).setCurrentFocus(top.getWindow().getDecorView().findFocus());
		return top;
	}

	/** Settles until done holds; fails, naming what it waited for, after ms. */
	public void until(String what, BooleanSupplier done, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while(!done.getAsBoolean())
		{
			// The deadline is checked before each settle, so a wait can run one settle past ms.
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			settle(50);
		}
	}

	boolean step() throws Exception
	{
		IntentForResult next = shadowOf(first).getNextStartedActivityForResult();
		if(next != null)
		{
			// Robolectric logs a start before the monitor sees it, so a start made off the main
			// thread (the splash opens the site list so) may name its caller a moment later.
			Context caller;
			long end = System.currentTimeMillis() + 1000;
			// A code below 0 is a start without a result, so no caller is waited for or looked up.
			while((caller = callers.remove(next.intent)) == null && next.requestCode >= 0 && System.currentTimeMillis() < end)
				Thread.sleep(5);
			Entry requester = null;
			for(Entry e : stack)
				if(next.requestCode >= 0 && e.ctl.get() == caller)
					requester = e;
			// Implicit intents and activities of other packages go to outside for tests to answer.
			if(next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(first.getPackageName()))
				open(next.intent, requester, next.requestCode);
			else
				outside.add(next);
			// Only one event is handled per call, so settle() restarts its quiet time for each
			// one.
			return true;
		}
		// Working from the top down, the first finishing entry is paused if needed, stopped and
		// destroyed.
		for(int i = stack.size() - 1; i >= 0; i--)
		{
			Entry e = stack.get(i);
			if(!e.ctl.get().isFinishing())
				continue;
			stack.remove(i);
			if(e.resumed)
				e.ctl.pause();
			e.ctl.stop().destroy();
			// The result is delivered only if the requester is still open.
			if(e.requester != null && stack.contains(e.requester))
			{
				ShadowActivity done = shadowOf(e.ctl.get());
				shadowOf(e.requester.ctl.get()).callOnActivityResult(e.requestCode, done.getResultCode(), done.getResultIntent());
			}
			// Whatever is now on top is resumed, as Android does after a finish.
			Entry top = topEntry();
			if(top != null && !top.resumed)
			{
				top.ctl.resume();
				top.resumed = true;
			}
			return true;
		}
		return false;
	}

	/** Ends every activity still open, as the system does when the app's task goes. */
	public void close()
	{
		// Activities are ended from the top down, and only a resumed one is paused first.
		for(int i = stack.size() - 1; i >= 0; i--)
		{
			Entry e = stack.remove(i);
			if(e.resumed)
				e.ctl.pause();
			e.ctl.stop().destroy();
		}
	}
}
