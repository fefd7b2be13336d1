/*
 * Finds network services of one multicast DNS type and keeps the address of the last one resolved
 * on the application object. start() runs SnappBoxDiscoveryTask on the thread pool, but only when
 * the settings flag allows it. setUp() takes a Wi-Fi multicast lock, creates a JmDNS instance
 * bound to the device's Wi-Fi address and registers this object as the listener, so add, resolve
 * and remove events reach the callbacks below. stopScan() undoes setUp() in reverse, and both
 * share the jmdns and multicastLock fields, which are non-null only in between.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.SnappBoxDiscoveryStopTask;
import za.co.lannelor.tasks.SnappBoxDiscoveryTask;

public class LannelorDiscovery implements ServiceListener
{
	/**
	 * The listener is added and removed under this same type string, so both calls must keep using
	 * it.
	 */
	private static final String	TYPE				= "_snappbox._tcp.local.";
	private JmDNS jmdns;
	private WifiManager.MulticastLock multicastLock;

	public LannelorDiscovery()
	{}

	/**
	 * executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks instead
	 * of queuing behind them on the default serial executor.
	 */
	public static void start() {
		if (SettingsHelper.isDisplaySnappbox()){
			SnappBoxDiscoveryTask snappBoxDiscoveryTask = new SnappBoxDiscoveryTask();
			snappBoxDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void setUp() throws IOException
	{
		Log.i(getClass().getSimpleName(), "Starting LannelorDiscovery...");

		try {

			Log.i(getClass().getSimpleName(), "Starting Mutlicast Lock...");
			WifiManager wm = (WifiManager) LannelorApplication.getInstance().getSystemService(Context.WIFI_SERVICE);		
			// getIpAddress packs the IPv4 address little-endian into an int, for example
			// 0x0100A8C0 for 192.168.0.1. Formatter turns it into a dotted string, and getByName
			// then parses that literal without a name lookup.
			String stringAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
			InetAddress deviceIpAddress = InetAddress.getByName(stringAddress);
			// Android's Wi-Fi stack filters out multicast packets unless a multicast lock is held,
			// and mDNS replies are multicast.
			multicastLock = wm.createMulticastLock(LannelorApplication.getInstance().getApplicationInstallationUUID());
			// A reference-counted lock is freed only when every acquire has been matched by a
			// release, and stopScan() performs exactly one release.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();

			Log.i(getClass().getSimpleName(), "Starting Snappbox probe....");
			// communication with other JmDNS
			jmdns = JmDNS.create(deviceIpAddress);
			// From here on, JmDNS delivers events for TYPE to serviceAdded, serviceResolved and
			// serviceRemoved on this object.
			jmdns.addServiceListener(TYPE, this);	
		}
		catch(IOException ex)
		{
			// After a failure the stop task is scheduled and the exception is rethrown, so the
			// caller sees the failure and the "Started" log below is never written.
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
			stop();
			throw ex;		
		}

		Log.i(getClass().getSimpleName(), "Started Snappbox probe....");

	}

	public void stop()
	{
		Log.i(getClass().getSimpleName(), "Stopping LannelorDiscovery...");
		SnappBoxDiscoveryStopTask snappBoxDiscoveryStopTask = new SnappBoxDiscoveryStopTask();
		snappBoxDiscoveryStopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The listener is removed before the instance is closed, and each field is nulled once it is
	 * torn down, so a second call does nothing. Any exception other than the one from close ends
	 * the method, and the steps after it are skipped.
	 */
	public void stopScan()
	{
		try
		{
			if (jmdns != null)
			{
				Log.i(getClass().getSimpleName(), "Stopping Snappbox probe....");

				jmdns.removeServiceListener(TYPE, this);
				jmdns.unregisterAllServices();
				// The IOException from close is caught on its own, so jmdns is still nulled and
				// the lock is still released.
				try {
					jmdns.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				jmdns = null;
			}

			if (multicastLock != null)
			{
				Log.i(getClass().getSimpleName(), "Releasing Mutlicast Lock...");

				multicastLock.release();
				multicastLock = null;
			}
		}
		catch(Exception ex)
		{
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
		}
	}

	@Override
	public void serviceAdded(ServiceEvent event)
	{
		// Only the name and type are known at this point. The 1 passed to requestServiceInfo is a
		// timeout in milliseconds, so the call returns almost at once and the address arrives
		// later through serviceResolved.
		Log.w(getClass().getSimpleName(), String.format("serviceAdded(event=\n%s\n)", event.toString()));

		// Ask for the service details so that serviceResolved is called
		jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
	}

	@Override
	public void serviceRemoved(ServiceEvent event)
	{
		Log.w(getClass().getSimpleName(), String.format("serviceRemoved(event=\n%s\n)", event.toString()));

		// removeDevice ignores both of its arguments and clears the one stored address, whichever
		// matching service goes away.
		removeDevice(event.getName(), event.getInfo().getHostAddress());
	}

	@Override
	public void serviceResolved(ServiceEvent event)
	{
		Log.w(getClass().getSimpleName(), String.format("serviceResolved(event=\n%s\n)", event.toString()));

		// Only one address is stored, so when several services resolve, the last one overwrites
		// the others.
		addDevice(event.getName(), event.getInfo().getHostAddress());
	}

	private void addDevice(String name, String address)
	{
		LannelorApplication.getInstance().setSnappboxIpAddress(address);
	}

	private void removeDevice(String name, String address)
	{
		LannelorApplication.getInstance().removeSnappboxIpAddress();
	}
}
