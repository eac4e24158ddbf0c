// Stand-in for the host's in-app browser tab window (WKWebView on macOS, WebView2 on Windows)
// behind HostBrowserTab.nativeAvailable/nativeOpen. A tab gets an id and its user-data folder;
// with a display it is a Swing window showing the page (closing it reports the close), headless
// the tab is kept open without a window.
package com.calvebex.loader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

final class BrowserTabWindow {
    private static final AtomicInteger IDS = new AtomicInteger();

    private BrowserTabWindow() {}

    static boolean nativeAvailable() {
        return true;
    }

    static int nativeOpen(String url, String dataDirPath, boolean claimedByApp) {
        if (!new File(dataDirPath).isDirectory() && !new File(dataDirPath).mkdirs()) return 0;
        int id = IDS.incrementAndGet();
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame(url);
                try {
                    JEditorPane page = new JEditorPane(url);
                    page.setEditable(false);
                    frame.add(new JScrollPane(page));
                } catch (Exception e) {
                    frame.dispose();
                    HostBrowserTab.calvebexTabFailed(id, url);
                    return;
                }
                frame.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override public void windowClosed(java.awt.event.WindowEvent e) {
                        HostBrowserTab.calvebexTabClosed(id, false);
                    }
                });
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setSize(900, 700);
                frame.setVisible(true);
            });
        }
        return id;
    }
}
