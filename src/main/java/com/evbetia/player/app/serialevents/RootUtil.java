package com.evbetia.player.app.serialevents;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootUtil {

    /**
     * Executes the command with root
     *
     * @param command single command to be run
     * @return the result
     */
    public static String executeAsRoot(String command) {
        // Runs the command inside an su shell. The trailing "exit" ends the shell so waitFor can
        // return.
        try {
            // Perform su to get root privilege
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            try {
                os.writeBytes(command + "\n");
                os.writeBytes("exit\n");
                os.flush();
            } finally {
                os.close();
            }
            // Output is read only after the process has exited. Lines are joined without
            // separators, and an I/O error or interrupt gives an empty string.
            p.waitFor();
            // process should be finished
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else {
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (InterruptedException | IOException e) {
            return "";
        }
    }
}
