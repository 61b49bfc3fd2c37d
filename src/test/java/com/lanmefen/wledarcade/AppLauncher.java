package com.lanmefen.wledarcade;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and performs the bridge calls in the file named by -Dcalls, one a line: the
 * method name, then its arguments as a JSON array ("wait [N]" only lets N ms pass). Prints each
 * call's return value and every script the activity hands the WebView. Not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] parts = line.trim().split("\\s+", 2);
            JSONArray a = new JSONArray(parts.length > 1 ? parts[1] : "[]");
            String until = null;
            long wait = 500;
            if (parts[0].equals("wait")) {
                wait = a.getLong(0);
            } else {
                Method m = page.method(parts[0]);
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? a.getInt(i) : types[i] == boolean.class ? a.getBoolean(i)
                            : a.isNull(i) ? null : a.getString(i);
                }
                Object result = m.invoke(page.bridge, args);
                if (m.getReturnType() != void.class) System.out.println("= " + result);
                if (parts[0].equals("httpRequest") || parts[0].equals("scanLan")) {
                    until = "__wledNativeCallback(" + JSONObject.quote(a.getString(0));
                    wait = 20000;
                }
            }
            for (String js : page.scripts(until, wait)) System.out.println("js: " + js);
        }
        page.controller.pause().stop().destroy();
    }
}
