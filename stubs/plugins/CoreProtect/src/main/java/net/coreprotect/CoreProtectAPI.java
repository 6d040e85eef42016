/* Stand-in for CoreProtect's net.coreprotect.CoreProtectAPI (version 10), written from the project's
   calls: the logged block changes, looked up by user and time, each row parsed by parseResult.
   A row is {time in seconds, user, x, y, z, material, action (0 break, 1 place), world}. */
package net.coreprotect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

public class CoreProtectAPI {

    private final List<String[]> rows = new CopyOnWriteArrayList<>();

    public int APIVersion() {
        return 10;
    }

    void log(String user, int action, Block block) {
        rows.add(new String[] {String.valueOf(System.currentTimeMillis() / 1000L), user,
                String.valueOf(block.getX()), String.valueOf(block.getY()), String.valueOf(block.getZ()),
                block.getType().name(), String.valueOf(action), block.getWorld().getName()});
    }

    /**
     * Rows of the last {@code time} seconds, newest first, of the restricted users (any case) when
     * given. The block, exclusion, action and radius filters are not applied by this stand-in.
     */
    public List<String[]> performLookup(int time, List<String> restrictUsers, List<String> excludeUsers,
                                        List<Object> restrictBlocks, List<Object> excludeBlocks,
                                        List<Integer> actionList, int radius, Location radiusLocation) {
        long from = System.currentTimeMillis() / 1000L - time;
        List<String[]> result = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            String[] row = rows.get(i);
            if (Long.parseLong(row[0]) < from) break;
            if (restrictUsers == null || restrictUsers.stream().anyMatch(row[1]::equalsIgnoreCase)) result.add(row);
        }
        return result;
    }

    public ParseResult parseResult(String[] row) {
        return new ParseResult(row);
    }

    public static class ParseResult {

        private final String[] row;

        public ParseResult(String[] row) {
            this.row = row;
        }

        /** Seconds since the epoch. */
        public long getTime() {
            return Long.parseLong(row[0]);
        }

        public int getX() {
            return Integer.parseInt(row[2]);
        }

        public int getY() {
            return Integer.parseInt(row[3]);
        }

        public int getZ() {
            return Integer.parseInt(row[4]);
        }

        public Material getType() {
            return Material.matchMaterial(row[5]);
        }

        public int getActionId() {
            return Integer.parseInt(row[6]);
        }
    }
}
