/*
 * Holds one mutable channel list in a static field shared across the process.
 */
package ltd.gats.gplay;

import java.util.ArrayList;

public class ChannelDataHolder {
    public static ArrayList<ChannelModel> channels = new ArrayList<>();
}
