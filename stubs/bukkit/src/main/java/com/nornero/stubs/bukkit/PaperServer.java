/* Stand-in for a Paper server: the stand-in Bukkit server that also fires Paper's AsyncChatEvent
   and has Paper's getTPS(), measured from the main thread's ticks. */
package com.nornero.stubs.bukkit;

import java.io.File;

public class PaperServer extends StandInServer {

    public PaperServer(File dir) {
        super(dir, true);
    }

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    public double[] getTPS() {
        return tps();
    }
}
