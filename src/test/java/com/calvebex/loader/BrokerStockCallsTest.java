/*
 * Drives stock Android calls from the running app and checks that the host's shadows route them
 * through the broker to another package's process, or the other way round. Each test boots the
 * broker first. The peer package runs in a ServiceHost whose event list and class loader show what
 * reached it. Calls the peer itself would make are sent as raw SystemServer transactions through
 * peer.call. Asynchronous deliveries are awaited under a label naming what is expected.
 */
package com.calvebex.loader;

import static com.calvebex.loader.TestBroker.ECHO;
import static com.calvebex.loader.TestBroker.PEER;
import static com.calvebex.loader.TestBroker.PKG;
import static com.calvebex.loader.TestBroker.await;
import static com.calvebex.loader.TestBroker.peer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.calvebex.host.RobolectricHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The running app's stock calls, routed by the host's shadows to the broker and answered by the peer package. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BrokerStockCallsTest {
    private Application app;

    @Before
    public void boot() throws Exception {
        // The Application is read only after boot, so it is the one ActivityThread set up for the
        // app.
        TestBroker.boot();
        app = ActivityThread.currentApplication();
    }

    /**
     * EchoService is loaded by the host's own loader, so its static EVENTS list is read by
     * reflection; the cast is unchecked because the field's type is known only at run time.
     */
    @SuppressWarnings("unchecked")
    private static List<String> echoEvents(ServiceHost host) throws Exception {
        return (List<String>) host.loader.loadClass(ECHO).getField("EVENTS").get(null);
    }

    /**
     * Exact-match count of one event, so a new delivery shows as a change in the count.
     */
    private static long count(List<String> events, String e) {
        return events.stream().filter(e::equals).count();
    }

    @Test
    public void startServiceAndStopServiceReachAnotherPackage() throws Exception {
        ServiceHost peer = peer();
        Intent svc = new Intent().setComponent(new ComponentName(PEER, ECHO)).putExtra("n", 5);
        // startService returns the resolved component even though it lives in another package; the
        // extra n=5 appears in the peer's log line.
        assertEquals(svc.getComponent(), app.startService(svc));
        await(() -> echoEvents(peer).contains("start EchoService n=5"), "peer start");
        // The stop is checked without waiting, so it is already in the host's events when
        // stopService returns true.
        assertTrue(app.stopService(svc));
        assertTrue(peer.events.contains("stop " + ECHO));
    }

    @Test
    public void contentResolverCallsReachAnotherPackagesProvider() throws Exception {
        ContentResolver cr = app.getContentResolver();
        // The peer's provider is reached through its authority, the peer package plus .notes.
        Uri base = Uri.parse("content://" + PEER + ".notes/notes");
        ContentValues first = new ContentValues();
        first.put("text", "first");
        Uri one = cr.insert(base, first);
        assertNotNull(one);
        // bulkInsert returns the number of rows added, 2 here, on top of the first insert.
        assertEquals(2, cr.bulkInsert(base, new ContentValues[] {first, first}));
        ContentValues changed = new ContentValues();
        changed.put("text", "changed");
        assertEquals(1, cr.update(one, changed, null, null));
        // Selection "text" with argument "chan" finds only the updated row, whose column 1 holds
        // the text.
        try (Cursor c = cr.query(base, null, "text", new String[] {"chan"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("changed", c.getString(1));
        }
        assertEquals("vnd.android.cursor.dir/vnd.calvebex.note", cr.getType(base));
        // The provider's call method reports the row count; reading it before the delete lets the
        // last check expect exactly one fewer without knowing what earlier tests stored.
        int count = cr.call(base, "count", null, null).getInt("count");
        // openInputStream on the row's URI streams that note's text from the peer.
        try (InputStream in = cr.openInputStream(one)) {
            assertEquals("changed", new String(in.readAllBytes()));
        }
        assertEquals(1, cr.delete(one, null, null));
        assertEquals(count - 1, cr.call(base, "count", null, null).getInt("count"));
    }

    @Test
    public void broadcastsAndOrderedBroadcastsReachAnotherPackage() throws Exception {
        ServiceHost peer = peer();
        String ping = "broadcast " + PEER + ".PING";
        // Counting from the current value keeps the check valid however many pings the peer has
        // already logged.
        long before = count(peer.events, ping);
        app.sendBroadcast(new Intent(PEER + ".PING").setPackage(PEER));
        await(() -> count(peer.events, ping) == before + 1, "ping");
        // The ordered broadcast is delivered too and raises the count to before + 2.
        app.sendOrderedBroadcast(new Intent(PEER + ".PING").setPackage(PEER), null);
        await(() -> count(peer.events, ping) == before + 2, "ordered ping");
    }

    @Test
    public void observersHearChangesOfOtherProcesses() throws Exception {
        ServiceHost peer = peer();
        // The app observes the peer's authority; the peer's process makes the change.
        Uri peerNote = Uri.parse("content://" + PEER + ".notes/7");
        List<Uri> changes = new CopyOnWriteArrayList<>();
        // With a null handler onChange runs on whichever thread delivers it, so the changes go
        // into a thread-safe list.
        app.getContentResolver().registerContentObserver(peerNote, false, new ContentObserver(null) {
            @Override public void onChange(boolean self, Uri uri) { changes.add(uri); }
        });
        peer.call(SystemServer.TX_NOTIFY_CHANGE, d -> {
            d.writeString(PEER);
            d.writeString(PEER);
            d.writeString(peerNote.toString());
        });
        await(() -> changes.contains(peerNote), "app observer");
        // The peer observes the app's authority; the app's stock notifyChange reaches it.
        peer.call(SystemServer.TX_OBSERVE, d -> {
            d.writeString(PEER);
            d.writeString(PEER);
            d.writeString(PKG + ".notes");
        });
        // A plain notifyChange on the app's own authority reaches the peer because of the
        // TX_OBSERVE registration just made.
        app.getContentResolver().notifyChange(Uri.parse("content://" + PKG + ".notes/3"), null);
        await(() -> peer.events.contains("notify content://" + PKG + ".notes/3"), "peer observer");
    }

    @Test
    public void jobSchedulerCallsReachTheProcessOfTheJobService() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // The job service is in the app's package, yet the job runs in the :remote ServiceHost,
        // not in the app.
        ComponentName service = new ComponentName(PKG, PKG + ".ExampleJobService");
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("n", 4);
        // An override deadline of 1000 ms lets job 4 run during the test; its extra n=4 appears in
        // the RAN entry.
        assertEquals(JobScheduler.RESULT_SUCCESS,
                js.schedule(new JobInfo.Builder(4, service).setExtras(extras).setOverrideDeadline(1_000).build()));
        ServiceHost remote = ServiceHost.of(PKG + ":remote");
        // RAN is read from the class as the :remote host's loader defines it, which is the copy
        // the job updates.
        List<?> ran = (List<?>) remote.loader.loadClass(PKG + ".ExampleJobService").getField("RAN").get(null);
        await(() -> ran.contains("job 4 n=4"), "job ran in :remote");
        // Jobs 5 and 6 must wait 60 s before they can run, so both are still pending when listed.
        assertEquals(JobScheduler.RESULT_SUCCESS,
                js.schedule(new JobInfo.Builder(5, service).setMinimumLatency(60_000).build()));
        assertEquals(JobScheduler.RESULT_SUCCESS, js.enqueue(new JobInfo.Builder(6, service)
                .setMinimumLatency(60_000).build(), new JobWorkItem(new Intent("work"))));
        // Ids are sorted before comparing, so the order of the returned list does not matter.
        assertEquals(List.of(5, 6), js.getAllPendingJobs().stream().map(JobInfo::getId).sorted().toList());
        assertEquals(5, js.getPendingJob(5).getId());
        // Cancelling one job removes only that one; cancelAll then clears the rest.
        js.cancel(5);
        assertNull(js.getPendingJob(5));
        js.cancelAll();
        assertEquals(List.of(), js.getAllPendingJobs());
    }

    @Test
    public void notificationsGoToTheHostTrayAndAClickOpensTheirIntent() throws Exception {
        HostNativeStubs.load();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("c", "C", NotificationManager.IMPORTANCE_DEFAULT));
        List<String> opened = new CopyOnWriteArrayList<>();
        // The receiver is not exported, so the content intent reaches it only as a broadcast
        // within the app's own package.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { opened.add(i.getAction()); }
        }, new IntentFilter(PKG + ".OPEN"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent open = PendingIntent.getBroadcast(app, 0, new Intent(PKG + ".OPEN").setPackage(PKG),
                PendingIntent.FLAG_IMMUTABLE);
        nm.notify(3, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Hi").setContentText("there").setContentIntent(open).build());
        nm.notify("t", 4, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Two").build());
        // HostTray.SHOWN is keyed by tag|id, "|3" for an untagged id 3, and holds the title and
        // text joined by " | ".
        assertEquals("Hi | there", HostTray.SHOWN.get("|3"));
        // Activating tray entry "|3" fires its PendingIntent, whose OPEN broadcast the receiver
        // above records.
        HostNotifications.onActivated("|3");
        await(() -> opened.contains(PKG + ".OPEN"), "content intent");
        // Cancelling id 3 leaves only the tagged notification, key t|4.
        nm.cancel(3);
        assertEquals(List.of("t|4"), List.copyOf(HostTray.SHOWN.keySet()));
        nm.cancelAll();
        assertTrue(HostTray.SHOWN.isEmpty());
    }

    @Test
    public void accountManagerCallsGoToTheSharedAccountService() throws Exception {
        AccountManager am = AccountManager.get(app);
        String type = PKG + ".account";
        Account dee = new Account("dee", type);
        // Both the broker's SystemAccounts and the stock getAccountsByType then list exactly this
        // account.
        assertTrue(am.addAccountExplicitly(dee, "pw", null));
        assertArrayEquals(new Account[] {dee}, SystemAccounts.getAccounts(type));
        assertArrayEquals(new Account[] {dee}, am.getAccountsByType(type));
        assertEquals("pw", am.getPassword(dee));
        am.setUserData(dee, "k", "v");
        assertEquals("v", am.getUserData(dee, "k"));
        am.setAuthToken(dee, "short", "tok");
        assertEquals("tok", am.peekAuthToken(dee, "short"));
        // Invalidating the token value removes it from the cache, so peeking for it returns null.
        am.invalidateAuthToken(type, "tok");
        assertNull(am.peekAuthToken(dee, "short"));
        // Visibility is set for the peer package and read back unchanged.
        assertTrue(am.setAccountVisibility(dee, PEER, AccountManager.VISIBILITY_VISIBLE));
        assertEquals(AccountManager.VISIBILITY_VISIBLE, am.getAccountVisibility(dee, PEER));
        // renameAccount finishes asynchronously; getResult waits at most 30 s and returns the
        // renamed account, which remembers dee as its previous name.
        Account eve = am.renameAccount(dee, "eve", null, null).getResult(30, TimeUnit.SECONDS);
        assertEquals(new Account("eve", type), eve);
        assertEquals("dee", am.getPreviousName(eve));
        // The sessions run the app's stock authenticator, called by the broker (the system process).
        Bundle options = new Bundle();
        options.putString("name", "fay");
        // The app's authenticator takes the name from the options, so the session reports fay.
        assertEquals("fay", am.addAccount(type, null, null, options, null, null, null)
                .getResult(30, TimeUnit.SECONDS).getString(AccountManager.KEY_ACCOUNT_NAME));
        // The returned token is the token type, the account name and the package joined by colons:
        // full:eve:PKG.
        assertEquals("full:eve:" + PKG, am.getAuthToken(eve, "full", null, false, null, null)
                .getResult(30, TimeUnit.SECONDS).getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(am.removeAccountExplicitly(eve));
        assertEquals(0, SystemAccounts.getAccounts(type).length);
    }

    @Test
    public void aStartAfterABindKeepsItsExtras() throws Exception {
        ServiceHost peer = peer();
        LinkedBlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) {}
        };
        Intent svc = new Intent().setComponent(new ComponentName(PEER, ECHO));
        // BIND_AUTO_CREATE creates the peer's service for the bind; its binder arrives on the
        // connection within 30 s.
        assertTrue(app.bindService(svc, conn, Context.BIND_AUTO_CREATE));
        assertNotNull(bound.poll(30, TimeUnit.SECONDS));
        // The start reaches the already bound instance and must still deliver its n=6 extra.
        app.startService(new Intent(svc).putExtra("n", 6));
        await(() -> echoEvents(peer).contains("start EchoService n=6"), "start after bind");
        app.unbindService(conn);
        assertTrue(app.stopService(svc));
        // The other way: the peer binds the app's service, then starts it.
        Intent own = new Intent().setComponent(new ComponentName(PKG, ECHO));
        // TX_BIND, sent as the peer for the app's own EchoService, answers 1 here.
        assertEquals(1, peer.call(SystemServer.TX_BIND, d -> {
            d.writeString(PEER);
            d.writeTypedObject(own, 0);
        }).readInt());
        peer.call(SystemServer.TX_START, d -> {
            d.writeString(PEER);
            d.writeTypedObject(new Intent(own).putExtra("n", 8), 0);
        });
        // The app's EchoService is read through the app's class loader, which defined the copy
        // that records the start.
        List<?> appEvents = (List<?>) ActivityHost.calvebexAppClassLoader().loadClass(ECHO).getField("EVENTS").get(null);
        await(() -> appEvents.contains("start EchoService n=8"), "app's start after bind");
    }

    @Test
    public void aCallOnAThreadTheAppStartedCarriesTheAppsIdentity() throws Exception {
        List<String> seen = Collections.synchronizedList(new java.util.ArrayList<>());
        // A thread the app starts must report the app's pid and uid, not the test runner's.
        Thread t = new Thread(() -> seen.add(android.os.Process.myPid() + " " + android.os.Process.myUid()));
        t.start();
        t.join();
        assertEquals(List.of(RobolectricHost.APP_PID + " " + AppUids.uidFor(PKG, null)), seen);
        // The broker's account service takes a call made from it as the app's.
        Thread worker = new Thread(() -> seen.add(String.valueOf(
                AccountManager.get(app).getAccountsByType(PKG + ".account").length)));
        worker.start();
        worker.join();
        // The worker's count is entry 1, after the identity line, and the call returns normally
        // with zero accounts.
        assertEquals("0", seen.get(1));
    }

    @Test
    public void aBindFromAThreadTheAppStartedGetsItsBinder() throws Exception {
        LinkedBlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) {}
        };
        // A Google-services bind, whose shim service is built in the app's process (on its main thread).
        Thread t = new Thread(() -> app.bindService(new Intent("com.google.android.gms.measurement.START")
                .setPackage(PlayServices.GMS_PACKAGE), conn, Context.BIND_AUTO_CREATE));
        t.start();
        t.join();
        // The binding thread has ended; the connection is delivered later, so the queue is polled
        // for up to 30 s.
        assertNotNull(bound.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void aReceiverNotExportedHearsNoOtherPackage() throws Exception {
        ServiceHost peer = peer();
        String secret = PKG + ".SECRET";
        List<String> open = new CopyOnWriteArrayList<>(), closed = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { closed.add(i.getAction()); }
        }, new IntentFilter(secret), Context.RECEIVER_NOT_EXPORTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { open.add(i.getAction()); }
        }, new IntentFilter(secret), Context.RECEIVER_EXPORTED);
        // The broadcast aimed at the app is sent through TX_BROADCAST as the peer, so it comes
        // from another package.
        peer.call(SystemServer.TX_BROADCAST, d -> {
            d.writeString(PEER);
            d.writeTypedObject(new Intent(secret).setPackage(PKG), 0);
        });
        await(() -> open.contains(secret), "exported receiver");
        // A no-op task posted to the main looper and awaited lets any delivery queued ahead of it
        // finish first, so the empty list below means the receiver was skipped, not merely late.
        java.util.concurrent.FutureTask<Void> delivered = new java.util.concurrent.FutureTask<>(() -> {}, null);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(delivered);
        delivered.get(30, TimeUnit.SECONDS);
        assertEquals(List.of(), closed);
        // The app's own broadcast reaches it.
        app.sendBroadcast(new Intent(secret).setPackage(PKG));
        // Within the app, the not-exported receiver does hear the same action.
        await(() -> closed.contains(secret), "own broadcast");
    }
}
