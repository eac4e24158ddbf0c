// Stand-in for the host file panels (macOS NSOpenPanel/NSSavePanel, Windows IFileDialog) behind
// DocumentPickerHandler.nativePick/nativePickEx. With a display it shows a Swing file chooser;
// headless it is a console panel: it reads one line from standard input, the chosen paths joined
// by the path separator (an empty line or end of input cancels). It answers through
// DocumentPickerHandler.calvebexOnPicked on its own thread, as the native panel does.
package com.calvebex.loader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;

final class FilePanels {
    private FilePanels() {}

    static boolean nativePick(boolean create, boolean multiple, String[] mimes, String proposedName, long token) {
        return nativePickEx(create ? DocumentPickerHandler.MODE_SAVE : DocumentPickerHandler.MODE_OPEN,
                multiple, mimes, proposedName, null, token);
    }

    static boolean nativePickEx(int mode, boolean multiple, String[] mimes, String proposedName,
            String initialDir, long token) {
        Thread t = new Thread(() -> DocumentPickerHandler.calvebexOnPicked(token,
                panel(mode, multiple, mimes, proposedName, initialDir)), "file-panel");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private static String[] panel(int mode, boolean multiple, String[] mimes, String name, String dir) {
        boolean tree = mode == DocumentPickerHandler.MODE_TREE;
        try {
            String[] paths;
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println((tree ? "Choose a folder" : mode == DocumentPickerHandler.MODE_SAVE
                        ? "Save as" + (name != null ? " (" + name + ")" : "") : "Open" + (multiple ? " files" : " a file"))
                        + " " + Arrays.toString(mimes) + (dir != null ? " in " + dir : "") + ":");
                String line = PermissionPrompt.readLine();
                if (line == null || line.isBlank()) return null;
                paths = line.trim().split(File.pathSeparator);
            } else {
                JFileChooser c = new JFileChooser(dir);
                c.setMultiSelectionEnabled(multiple);
                if (tree) c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (name != null) c.setSelectedFile(new File(c.getCurrentDirectory(), name));
                int r = mode == DocumentPickerHandler.MODE_SAVE ? c.showSaveDialog(null) : c.showOpenDialog(null);
                if (r != JFileChooser.APPROVE_OPTION) return null;
                File[] files = multiple ? c.getSelectedFiles() : new File[] {c.getSelectedFile()};
                paths = Arrays.stream(files).map(File::getPath).toArray(String[]::new);
            }
            // The folder panel refuses a folder the provider will not grant, as the native one does.
            if (tree && DocumentPickerHandler.calvebexTreeBlockReason(paths[0]) != null) return null;
            return multiple ? paths : new String[] {paths[0]};
        } catch (Exception e) {
            return null;
        }
    }
}
