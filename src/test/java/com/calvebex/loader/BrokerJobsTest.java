/*
 * Exercises the broker's cross-process jobs inside one Robolectric JVM: binding, starting and
 * stopping services, using another process's content provider, delivering broadcasts and
 * content-change notifications in both directions, scheduling jobs in the process of their
 * service, and mapping pids to uids. Before each test, TestBroker.boot() runs and the current
 * Application is captured. The app side is then driven through SystemClient. The peer side is
 * driven through ServiceHost.call with SystemServer transaction codes. Effects are checked on the
 * peer's recorded events list, or polled with await where they arrive asynchronously. Callbacks
 * that may come from other threads land in blocking queues or copy-on-write lists.
 */
package com.calvebex.loader;

import static com.calvebex.loader.TestBroker.ECHO;
import static com.calvebex.loader.TestBroker.PEER;
import static com.calvebex.loader.TestBroker.PKG;
import static com.calvebex.loader.TestBroker.await;
import static com.calvebex.loader.TestBroker.peer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.calvebex.host.RobolectricHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The broker's jobs between the example app (Boot, SystemClient) and the peer's service host. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BrokerJobsTest {
    /**
     * The Application current after boot; tests register receivers and content observers on it.
     */
    private Application app;

    @Before
    public void boot() throws Exception {
        // Runs before each test, and the application is read only afterwards, so every test uses
        // the one that boot leaves current.
        TestBroker.boot();
        app = ActivityThread.currentApplication();
    }

    /**
     * Sends text as the only argument of a FIRST_CALL_TRANSACTION and reads back one string. The
     * tests expect the service name, the text and the process, e.g. "EchoService echo hi in " +
     * PEER.
     */
    private static String echo(IBinder b, String text) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeString(text);
        // Flags 0 makes this a synchronous call, so the reply parcel is filled by the time
        // transact returns.
        b.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        return reply.readString();
    }

    @Test
    public void bindsStartsAndStopsServicesAcrossProcesses() throws Exception {
        // onServiceConnected may arrive on another thread, so the binder is handed over through a
        // blocking queue. A 30 s poll that times out yields null, and the echo call on it then
        // throws.
        LinkedBlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) {}
        };
        // An implicit intent by action, narrowed to the peer package. bindsRemotely is expected to
        // say that resolving it leads into another package's process.
        Intent byAction = new Intent(PEER + ".ECHO").setPackage(PEER);
        assertTrue(SystemClient.bindsRemotely(app, byAction));
        assertTrue(SystemClient.bindRemote(app, byAction, Context.BIND_AUTO_CREATE, null, conn));
        assertEquals("EchoService echo hi in " + PEER, echo(bound.poll(30, TimeUnit.SECONDS), "hi"));
        assertTrue(SystemClient.unbindRemote(conn));
        // The peer host records each lifecycle step as a string such as "bind <class>". The bind
        // already completed before the echo reply, so no await is needed.
        ServiceHost peer = ServiceHost.of(PEER);
        assertTrue(peer.events.contains("bind " + ECHO));
        // Another package's service that is not exported is refused.
        Intent hidden = new Intent().setComponent(new ComponentName(PEER, "org.calvebex.example.PrivateService"));
        // Refusal surfaces synchronously as a SecurityException from bindRemote, not as a failed
        // connection.
        assertThrows(SecurityException.class, () -> SystemClient.bindRemote(app, hidden, 0, null, conn));

        Intent svc = new Intent().setComponent(new ComponentName(PEER, ECHO));
        // startRemote returns the component it started. The start event is asynchronous and is
        // awaited. The stop event is checked as soon as stopRemote returns.
        assertEquals(svc.getComponent(), SystemClient.startRemote(svc));
        await(() -> peer.events.contains("start " + ECHO), "start");
        assertTrue(SystemClient.stopRemote(svc));
        assertTrue(peer.events.contains("stop " + ECHO));

        // The other way: the peer's process binds a service of the app, through the app's AppThread.
        Parcel reply = peer.call(SystemServer.TX_BIND, d -> {
            d.writeString(PEER);
            d.writeTypedObject(new Intent().setComponent(new ComponentName(PKG, ECHO)), 0);
        });
        // The TX_BIND request carries the caller's package, then the intent. The reply is read in
        // order: an int that is 1 on success, the resolved component, then the service's binder.
        assertEquals(1, reply.readInt());
        assertEquals(new ComponentName(PKG, ECHO), reply.readTypedObject(ComponentName.CREATOR));
        assertTrue(echo(reply.readStrongBinder(), "back").startsWith("EchoService echo back in "));
        // Binding the app's non-exported PrivateService from the peer must throw out of call, so
        // the refusal crosses the transaction back to the caller.
        assertThrows(SecurityException.class, () -> peer.call(SystemServer.TX_BIND, d -> {
            d.writeString(PEER);
            d.writeTypedObject(new Intent().setComponent(new ComponentName(PKG, PKG + ".PrivateService")), 0);
        }));
    }

    /**
     * Two services of the example app answer the same action, and the higher priority must win
     * even though it lives in a secondary process.
     */
    @Test
    public void resolvesAnActionToItsHighestPriorityServiceInItsOwnProcess() throws Exception {
        LinkedBlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) {}
        };
        Intent byAction = new Intent(PKG + ".ECHO").setPackage(PKG);
        // RemoteEchoService (priority 10, android:process=":remote") beats EchoService (5, here).
        assertTrue(SystemClient.bindsRemotely(app, byAction));
        // The reply names RemoteEchoService, proving that the ":remote" service answered rather
        // than the in-process EchoService.
        assertTrue(SystemClient.bindRemote(app, byAction, Context.BIND_AUTO_CREATE, null, conn));
        assertEquals("RemoteEchoService echo hi in " + PKG, echo(bound.poll(30, TimeUnit.SECONDS), "hi"));
        // A secondary process is looked up by package plus its process suffix.
        assertNotNull(ServiceHost.of(PKG + ":remote"));
        // That process writes its log under CALVEBEX_BROKER_LOGDIR, in a file whose name has '_'
        // where the process name has ':'.
        assertTrue(new java.io.File(System.getenv("CALVEBEX_BROKER_LOGDIR"), PKG + "_remote.log").isFile());
        SystemClient.unbindRemote(conn);
    }

    @Test
    public void usesAProviderOfAnotherProcess() throws Exception {
        // A provider handle for the peer's authority; each call on it is served by the peer's
        // process.
        ContentProvider notes = SystemClient.remoteProvider(PEER + ".notes");
        Uri base = Uri.parse("content://" + PEER + ".notes/notes");
        ContentValues first = new ContentValues();
        first.put("text", "first");
        // The returned row uri is reused below for update, openFile and delete.
        Uri one = notes.insert(base, first);
        ContentValues more = new ContentValues();
        more.put("text", "more");
        assertEquals(2, notes.bulkInsert(base, new ContentValues[] {more, more}));
        ContentValues changed = new ContentValues();
        changed.put("text", "changed");
        assertEquals(1, notes.update(one, changed, null, null));
        // With selection "text" and argument "chan", the peer's provider is expected to return
        // only the updated row; column 1 holds its text.
        try (Cursor c = notes.query(base, null, "text", new String[] {"chan"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("changed", c.getString(1));
        }
        assertEquals("vnd.android.cursor.dir/vnd.calvebex.note", notes.getType(base));
        // The count is taken as a baseline rather than a fixed number, so the check holds whatever
        // rows the provider already has; delete must lower it by exactly one.
        int count = notes.call("count", null, null).getInt("count");
        // The file opened for a note yields its text, read to the end through the descriptor.
        try (ParcelFileDescriptor fd = notes.openFile(one, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("changed", new String(in.readAllBytes()));
        }
        assertEquals(1, notes.delete(one, null, null));
        assertEquals(count - 1, notes.call("count", null, null).getInt("count"));
    }

    @Test
    public void deliversBroadcastsBothWays() throws Exception {
        // Boot broadcasts reached the app's manifest receiver when it registered.
        List<?> received = (List<?>) ActivityHost.calvebexAppClassLoader()
                .loadClass("org.calvebex.example.BootReceiver").getField("RECEIVED").get(null);
        // The receiver's RECEIVED list is read by reflection from the class as the app's class
        // loader defines it.
        assertTrue(received.contains(Intent.ACTION_BOOT_COMPLETED));
        ServiceHost peer = peer();
        // The peer gets its own boot broadcast asynchronously, hence the await.
        await(() -> peer.events.contains("broadcast " + Intent.ACTION_BOOT_COMPLETED), "peer boot");
        SystemClient.forwardBroadcast(new Intent(PEER + ".PING").setPackage(PEER));
        await(() -> peer.events.contains("broadcast " + PEER + ".PING"), "ping");

        List<String> heard = new CopyOnWriteArrayList<>();
        // RECEIVER_EXPORTED lets a broadcast sent by another package, here the peer, reach this
        // runtime receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { heard.add(i.getAction()); }
        }, new IntentFilter(PKG + ".HELLO"), Context.RECEIVER_EXPORTED);
        // The TX_BROADCAST request carries the sending package, then the intent.
        peer.call(SystemServer.TX_BROADCAST, d -> {
            d.writeString(PEER);
            d.writeTypedObject(new Intent(PKG + ".HELLO").setPackage(PKG), 0);
        });
        await(() -> heard.contains(PKG + ".HELLO"), "hello");
    }

    @Test
    public void notifiesContentObserversInOtherProcesses() throws Exception {
        ServiceHost peer = peer();
        Uri peerNote = Uri.parse("content://" + PEER + ".notes/1");
        List<Uri> changes = new CopyOnWriteArrayList<>();
        // The observer is registered with the local resolver. observeRemote then asks for the peer
        // authority's changes to be forwarded here, before the peer notifies.
        app.getContentResolver().registerContentObserver(peerNote, false, new ContentObserver(null) {
            @Override public void onChange(boolean self, Uri uri) { changes.add(uri); }
        });
        SystemClient.observeRemote(PEER + ".notes");
        // The request writes PEER twice, then the changed uri as a string.
        peer.call(SystemServer.TX_NOTIFY_CHANGE, d -> {
            d.writeString(PEER);
            d.writeString(PEER);
            d.writeString(peerNote.toString());
        });
        await(() -> changes.contains(peerNote), "app observer");

        // The reverse direction: the peer subscribes to the app's authority, and the app's
        // notifyRemote shows up in the peer's events as "notify <uri>".
        peer.call(SystemServer.TX_OBSERVE, d -> {
            d.writeString(PEER);
            d.writeString(PEER);
            d.writeString(PKG + ".notes");
        });
        SystemClient.notifyRemote(Uri.parse("content://" + PKG + ".notes/2"));
        await(() -> peer.events.contains("notify content://" + PKG + ".notes/2"), "peer observer");
    }

    @Test
    public void schedulesJobsInTheProcessOfTheirService() throws Exception {
        // The example job service is hosted in another process; scheduling is expected to bring up
        // the ":remote" host.
        ComponentName service = new ComponentName(PKG, PKG + ".ExampleJobService");
        assertTrue(SystemClient.jobHostedElsewhere(service));
        JobInfo seven = new JobInfo.Builder(7, service).setMinimumLatency(60_000).build();
        JobInfo eight = new JobInfo.Builder(8, service).setMinimumLatency(60_000).setOverrideDeadline(120_000).build();
        assertEquals(JobScheduler.RESULT_SUCCESS, SystemClient.scheduleJobRemote(seven, null));
        assertEquals(JobScheduler.RESULT_SUCCESS,
                SystemClient.scheduleJobRemote(eight, new JobWorkItem(new Intent("work"))));
        assertNotNull(ServiceHost.of(PKG + ":remote"));
        // -1 lists every pending job, sorted here to [7, 8]. An id narrows the list to that job:
        // after cancelJobsElsewhere(7, false) only 8 remains, and asking for 7 gives an empty
        // list.
        assertEquals(List.of(7, 8), ids(SystemClient.pendingJobsElsewhere(-1)));
        SystemClient.cancelJobsElsewhere(7, false);
        assertEquals(List.of(8), ids(SystemClient.pendingJobsElsewhere(8)));
        assertEquals(List.of(), ids(SystemClient.pendingJobsElsewhere(7)));
        // With true as the second argument, every job is cancelled although the id is 0.
        SystemClient.cancelJobsElsewhere(0, true);
        assertEquals(List.of(), ids(SystemClient.pendingJobsElsewhere(-1)));
        // A job service of another package is not the caller's to schedule.
        JobInfo foreign = new JobInfo.Builder(9, new ComponentName(PEER, ECHO)).setMinimumLatency(1).build();
        // A foreign package's job service yields RESULT_FAILURE rather than an exception.
        assertEquals(JobScheduler.RESULT_FAILURE, SystemClient.scheduleJobRemote(foreign, null));
    }

    /**
     * Pending jobs come back in no asserted order, so ids are sorted before comparing.
     */
    private static List<Integer> ids(List<JobInfo> jobs) {
        return jobs.stream().map(JobInfo::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void answersTheUidOfEachProcess() throws Exception {
        ServiceHost peer = peer();
        // The peer declares android:sharedUserId: every package of that id has its uid.
        int shared = SystemClient.uidOfPid(peer.pid);
        // Both packages of the shared user id get the same uid, and packagesFor lists them in the
        // order shown.
        assertEquals(shared, AppUids.uidFor("org.calvebex.other", "org.calvebex.shared"));
        assertEquals(List.of("org.calvebex.other", PEER), List.of(AppUids.packagesFor(shared)));
        // The app's own uid is allocated from AppUids.FIRST upward and differs from the shared
        // one.
        int own = SystemClient.uidOfPid(RobolectricHost.APP_PID);
        assertEquals(AppUids.uidFor(PKG, null), own);
        assertTrue(own >= AppUids.FIRST && own != shared);
        // The test JVM's own pid maps to 1000, Android's system uid. A pid with no process maps to
        // -1.
        assertEquals(1000, SystemClient.uidOfPid((int) ProcessHandle.current().pid()));
        assertEquals(-1, SystemClient.uidOfPid(RobolectricHost.APP_PID + 1));
    }
}
