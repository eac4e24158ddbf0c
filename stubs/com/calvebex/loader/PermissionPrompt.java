// Stand-in for the host's runtime permission prompt (the macOS dialog that asks "Allow <app> to
// use the camera?"). The answer comes from the setting CALVEBEX_PERMISSION_ANSWER: "allow" or
// "deny" for every prompt, or per prompt name, such as "camera=allow,microphone=deny". A prompt
// the setting does not answer asks on the console: it reads one line from standard input ("y"
// or "yes" allows; anything else, or end of input, denies).
package com.calvebex.loader;

import java.util.Locale;

final class PermissionPrompt {
    private PermissionPrompt() {}

    static synchronized boolean ask(String pkg, String promptName) {
        String setting = System.getenv("CALVEBEX_PERMISSION_ANSWER");
        String answer = null;
        if (setting != null && !setting.isEmpty()) {
            for (String part : setting.split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 1) answer = kv[0];
                else if (kv[0].equalsIgnoreCase(promptName)) { answer = kv[1]; break; }
            }
        }
        if (answer == null) {
            System.err.println("Allow " + pkg + " to use " + promptName + "? [y/N]");
            StringBuilder line = new StringBuilder();
            try {
                // Byte by byte, so the next prompt's answer stays in the input.
                for (int c; (c = System.in.read()) >= 0 && c != '\n'; ) line.append((char) c);
            } catch (java.io.IOException ignored) {
            }
            answer = line.toString();
        }
        String a = answer == null ? "" : answer.trim().toLowerCase(Locale.ROOT);
        boolean allowed = a.equals("allow") || a.equals("y") || a.equals("yes");
        NativeLog.i("PermissionPrompt", pkg + " " + promptName + ": " + (allowed ? "allowed" : "denied"));
        return allowed;
    }
}
